/*
 * Robolectric tests that drive GameDetailActivity and EmulatorActivity as a user would, through
 * the top-level helpers. detail builds the screen for a catalog id, and importRom drops a one-byte
 * GBA file into the imported folder. press, toast and started read back dialogs, toasts and
 * launched intents. The tests run against the stub licence server, billing and core. Robolectric
 * gives each test fresh app files and preferences, but Kotlin objects keep their state, which is
 * why YooKassaBilling.paid is reset after each test.
 */
package com.example.dendysegaemu

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.*
import android.widget.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

// Helpers that do the host's and the user's part.
val context get() = RuntimeEnvironment.getApplication()
/**
 * first throws when no title matches, so a wrong title fails the test at once.
 */
fun game(title: String = "Sample Quest") = GameCatalog.games(context).first { it.title == title }
/**
 * setup runs the activity through create, start and resume to visible, so its views exist on
 * return.
 */
fun detail(id: String = game().id) = Robolectric.buildActivity(
    GameDetailActivity::class.java,
    Intent(context, GameDetailActivity::class.java).putExtra(GameDetailActivity.EXTRA_GAME_ID, id)
).setup()
/**
 * One byte is enough for RomLocator's and NativeCore's non-empty checks; the entry's title comes
 * from the file name.
 */
fun importRom(): GameCatalogEntry {
    File(context.getExternalFilesDir("roms/gba"), "Mine.gba").writeBytes(byteArrayOf(1))
    return game("Mine")
}
/**
 * Runs the tasks queued on the main looper, such as those posted by clicks and dialog handlers.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()
/**
 * Clicks a button on the newest dialog, then idles so the work of its handler is visible.
 */
fun press(button: Int) = ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick().also { idle() }
fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun Activity.click(id: Int) = findViewById<View>(id).performClick()
/**
 * nextStartedActivity removes the intent it returns, so each call sees the next launch and null
 * once none is left.
 */
fun Activity.started(): Intent? = shadowOf(this).nextStartedActivity
fun Activity.startedEmulator() = started()?.component?.className == EmulatorActivity::class.java.name

@RunWith(RobolectricTestRunner::class)
class DetailScreenTest {

    @Test
    fun catalogListsSampleAndImportedRomWithCovers() {
        // The upper-case extension shows that covers are matched ignoring case; the ROM is written
        // after the cover, so the listing sees both.
        val cover = File(context.getExternalFilesDir("roms/gba"), "Mine.JPG").apply { writeBytes(byteArrayOf(1)) }
        assertEquals(cover.absolutePath, importRom().coverFilePath)
        assertEquals("covers/gba/Sample Quest.png", game().coverResourcePath)
    }

    @Test
    fun opensCatalogGame() {
        val screen = detail().get()
        val texts = listOf(R.id.detail_title, R.id.detail_category, R.id.detail_age)
            .map { screen.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Sample Quest", "Game Boy Advance", "0+"), texts)
        // A game with no saves hides the saves section.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.detail_saves_section).visibility)
    }

    @Test
    fun unknownIdFinishesWithToast() {
        // No catalog id matches this one.
        assertTrue(detail("gba_none").get().isFinishing)
        assertEquals("Игра не найдена в каталоге", toast())
    }

    @Test
    fun gamepadAClicksFocusedViewAndBCloses() {
        val screen = detail().get()
        // Robolectric keeps the focus apart from the views; a D-pad would move it here.
        shadowOf(screen).setCurrentFocus(screen.findViewById(R.id.detail_favorite))
        // Button A acts as a click on the focused favourite button; button B then closes the
        // screen.
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(Favorites.isFavorite(screen, game().id))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        assertTrue(screen.isFinishing)
    }

    @Test
    @Config(qualifiers = "h540dp-television")
    fun tvLayoutAppliesCompactSizes() {
        val screen = detail().get()
        // textSize is in pixels, so 20 units of the TV layout scale by the density.
        assertEquals(20 * screen.resources.displayMetrics.density, screen.findViewById<Button>(R.id.btn_play).textSize)
    }

    @Test
    fun favouriteTogglesAndOutlivesScreen() {
        // createdFromResId tells which drawable resource the icon was made from.
        fun icon(screen: Activity) = shadowOf(screen.findViewById<ImageButton>(R.id.detail_favorite).drawable).createdFromResId
        detail().get().click(R.id.detail_favorite)
        // A new screen reads the flag from preferences, which shows it outlived the first one.
        val reopened = detail().get()
        assertEquals(R.drawable.ic_favorite_on, icon(reopened))
        reopened.click(R.id.detail_favorite)
        assertEquals(R.drawable.ic_favorite_off, icon(reopened))
    }

    /**
     * With no ROM file available, Play asks for one; the positive button opens the document
     * picker. A null uri stands for a picker closed with no result.
     */
    private fun pickRom(screen: Activity, uri: Uri?) {
        screen.click(R.id.btn_play)
        assertEquals("Нужен файл игры", dialogTitle())
        press(BUTTON_POSITIVE)
        val picker = screen.started()!!
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val result = if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK
        shadowOf(screen).receiveResult(picker, result, uri?.let { Intent().setData(it) })
    }

    @Test
    fun pickerClosedDoesNothingBadFileToastsGoodFileStartsAndIsKept() {
        val screen = detail().get()
        pickRom(screen, null)
        // Both are null: no launch and no toast.
        assertNull(screen.started() ?: toast())
        val empty = File(screen.cacheDir, "empty.gba").apply { createNewFile() }
        // The missing file cannot be opened, and the empty one copies no bytes; RomLocator refuses
        // both.
        for (bad in listOf(File(screen.cacheDir, "missing.gba"), empty)) pickRom(screen, Uri.fromFile(bad))
        // One toast for each bad file.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals("Не удалось прочитать файл ROM", toast())
        pickRom(screen, Uri.fromFile(File(screen.cacheDir, "picked.gba").apply { writeBytes(byteArrayOf(7)) }))
        assertTrue(screen.startedEmulator())
        // The kept copy now exists, so a second Play starts the emulator without asking again.
        screen.click(R.id.btn_play)
        assertTrue(screen.startedEmulator())
    }

    @Test
    fun savesAreListedNewestFirstAndResumeFromOne() {
        val mine = importRom()
        SaveStateStore.save(context, mine.emuSystem, mine.romPath, byteArrayOf(1))
        // Makes the two saves get different millisecond names.
        Thread.sleep(2)
        val newest = SaveStateStore.save(context, mine.emuSystem, mine.romPath, byteArrayOf(2))
        val screen = detail(mine.id).get()
        val saves = screen.findViewById<LinearLayout>(R.id.detail_saves_container)
        assertEquals(2, saves.childCount)
        // The newest save comes first.
        assertTrue((saves.getChildAt(0) as Button).text.startsWith("Продолжить: "))
        saves.getChildAt(0).performClick()
        // The chosen save reaches the emulator as extra_save_state_path.
        assertEquals(newest.absolutePath, screen.started()!!.getStringExtra("extra_save_state_path"))
    }

    @After
    fun unpaid() {
        // paid lives on an object and would otherwise carry over into later tests.
        YooKassaBilling.paid = false
    }

    private fun trialDialog(screen: Activity) {
        // Ten minutes equals the limit, and canStartGame needs strictly less, so Play shows the
        // trial notice.
        TrialManager.addPlayTime(context, 10 * 60 * 1000L)
        screen.click(R.id.btn_play)
        assertEquals("Пробная версия завершена", dialogTitle())
    }

    @Test
    fun usedUpTrialNeverReachesPicker() {
        val screen = detail().get().apply { trialDialog(this) }
        // No picker is launched while the notice is up.
        assertNull(screen.started())
        press(BUTTON_NEGATIVE)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun purchaseUnpaidToastsAndPaidRebuildsScreenForPlay() {
        val controller = detail(importRom().id)
        val unpaidScreen = controller.get()
        // First unpaid, then paid: each round opens the trial notice, its positive button opens
        // the payment dialog, and that dialog's positive button pays.
        for (paid in listOf(false, true)) {
            YooKassaBilling.paid = paid
            trialDialog(controller.get())
            press(BUTTON_POSITIVE)
            assertEquals("Оплата полной версии", dialogTitle())
            press(BUTTON_POSITIVE)
        }
        assertEquals("Оплата не прошла, полная версия не куплена", toast())
        // Paying rebuilds the activity, so the controller holds a new instance.
        assertNotSame(unpaidScreen, controller.get())
        controller.get().click(R.id.btn_play)
        // With the full version recorded, Play passes the trial despite twenty minutes of play.
        assertTrue(controller.get().startedEmulator())
    }

    @Test
    fun keyIsRefusedFromEitherDialog() {
        for (fromNotice in listOf(false, true)) {
            trialDialog(detail().get())
            // The key dialog is reached either by the notice's neutral button or, after its
            // positive button opens the payment dialog, by that dialog's neutral button.
            if (fromNotice) press(BUTTON_POSITIVE)
            press(BUTTON_NEUTRAL)
            (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("AAAA-BBBB")
            press(BUTTON_POSITIVE)
            // The stub refuses any non-empty key with this reason.
            assertEquals("Ключ не принят: сервер лицензий не подтвердил ключ", toast())
        }
        // No key was accepted, so the trial stays used up.
        assertFalse(TrialManager.canStartGame(context))
    }

    @Test
    fun onlyOkSdkResultRebuilds() {
        val controller = detail()
        val screen = controller.get()
        val code = YooKassaLicenseFlow.MOBILE_SDK_REQUEST
        // A cancelled SDK result and an OK result under another code must both leave the screen as
        // it is.
        shadowOf(screen).callOnActivityResult(code, Activity.RESULT_CANCELED, null)
        shadowOf(screen).callOnActivityResult(code + 1, Activity.RESULT_OK, null)
        // Lets any queued rebuild run before the check.
        idle()
        assertSame(screen, controller.get())
        shadowOf(screen).callOnActivityResult(code, Activity.RESULT_OK, null)
        idle()
        // Only RESULT_OK under MOBILE_SDK_REQUEST rebuilds the screen.
        assertNotSame(screen, controller.get())
    }

    /**
     * Starts the emulator with the exact intent the detail screen launched, from Play or from the
     * first save button; setup resumes it, which posts the first frame.
     */
    private fun emulator(fromSave: Boolean = false) = detail(importRom().id).get().let { screen ->
        if (fromSave) screen.findViewById<LinearLayout>(R.id.detail_saves_container).getChildAt(0).performClick()
        else screen.click(R.id.btn_play)
        Robolectric.buildActivity(EmulatorActivity::class.java, screen.started()).setup()
    }

    /**
     * The stub fills the frame with a green shade equal to the frame count modulo 256, so the
     * top-left pixel tells how many frames ran.
     */
    private fun EmulatorActivity.greenOnScreen(): Int {
        val view = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ImageView
        return Color.green((view.drawable as BitmapDrawable).bitmap.getPixel(0, 0))
    }

    @Test
    fun emulatorShowsTitleAndFrames() {
        val screen = emulator().get()
        // A green value of 1 means exactly one frame ran during setup.
        assertEquals("Mine" to 1, screen.title.toString() to screen.greenOnScreen())
    }

    @Test
    fun leavingSavesAndStartingFromSaveRestores() {
        // One idle second runs about sixty 16 ms frames, and pause then saves that count; the
        // second emulator starts from that save, so its shade is above 1.
        emulator().apply { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }.pause()
        assertTrue(emulator(fromSave = true).get().greenOnScreen() > 1)
    }

    @Test
    fun playTimeCountsTowardTrial() {
        // Pausing after ten minutes of clock time adds exactly the limit.
        emulator().apply { ShadowSystemClock.advanceBy(Duration.ofMinutes(10)) }.pause()
        assertFalse(TrialManager.canStartGame(context))
    }

    @Test
    fun refusedRomToastsAndFinishes() {
        val intent = Intent().putExtra("extra_rom_path", "/missing.gba").putExtra("extra_system", "GAME_BOY_ADVANCE")
        // Only create runs; the stub refuses the missing file, so onCreate finishes before any
        // view is built.
        assertTrue(Robolectric.buildActivity(EmulatorActivity::class.java, intent).create().get().isFinishing)
        assertEquals("Эмулятор не смог запустить ROM", toast())
    }
}
