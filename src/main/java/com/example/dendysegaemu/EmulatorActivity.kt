/*
 * Runs one game in an emulator core and shows its frames as a full-screen picture. onCreate reads
 * the ROM path, system and an optional save-state path from the intent. It loads the ROM into a
 * NativeCore, closing with a toast if the core refuses it, restores the state and wraps a Bitmap
 * of the core's size in an ImageView. While the activity is resumed, a Runnable posted on the view
 * runs a frame, copies the pixels into the bitmap and posts itself again. onPause stops that loop,
 * adds the resumed time to the trial and writes a new save state.
 */
package com.example.dendysegaemu

import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.File

class EmulatorActivity : AppCompatActivity() {

    private lateinit var core: NativeCore
    private lateinit var system: EmuSystem
    private lateinit var romPath: String
    private lateinit var screen: ImageView
    private lateinit var frame: Bitmap
    /**
     * Set on every resume and subtracted on pause, so only time spent in the foreground counts
     * toward the trial.
     */
    private var resumedAt = 0L

    /** Runs and shows one frame, about 60 times a second while resumed. */
    private val frameLoop: Runnable = Runnable {
        core.runFrame()
        // The stride equals the width, so the core's pixel array is read as rows of width pixels
        // with no padding between them.
        frame.setPixels(core.pixels, 0, core.width, 0, 0, core.width, core.height)
        screen.invalidate()
        screen.postDelayed(frameLoop, 16)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras are the literals that GameDetailActivity puts.
        romPath = intent.getStringExtra("extra_rom_path").orEmpty()
        system = EmuSystem.valueOf(intent.getStringExtra("extra_system").orEmpty())
        title = intent.getStringExtra("extra_game_title")

        core = NativeCore(system.coreFileName)
        if (!core.loadGame(romPath)) {
            Toast.makeText(this, "Эмулятор не смог запустить ROM", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // The whole file is read and handed to the core after loadGame and before the first frame,
        // so play resumes from the saved state.
        intent.getStringExtra("extra_save_state_path")?.let { core.unserialize(File(it).readBytes()) }

        frame = Bitmap.createBitmap(core.width, core.height, Bitmap.Config.ARGB_8888)
        screen = ImageView(this).apply { setImageBitmap(frame) }
        setContentView(screen)
    }

    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
        screen.post(frameLoop)
    }

    override fun onPause() {
        super.onPause()
        // Stops the self-posting loop; onResume posts it again, so the loop never runs twice at
        // once.
        screen.removeCallbacks(frameLoop)
        TrialManager.addPlayTime(this, SystemClock.elapsedRealtime() - resumedAt)
        // Saved here rather than in onStop, since the detail screen resumes before this one stops.
        SaveStateStore.save(this, system, romPath, core.serialize())
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key is passed on to the core, and the default handling still runs afterwards.
        core.setKey(keyCode, true)
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        core.setKey(keyCode, false)
        return super.onKeyUp(keyCode, event)
    }
}
