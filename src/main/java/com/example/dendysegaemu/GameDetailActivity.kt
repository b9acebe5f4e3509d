/*
 * Shows one catalog game, found by the id passed in EXTRA_GAME_ID, with its cover, text fields,
 * favorite toggle and saved states, and launches EmulatorActivity for it. Every play request goes
 * through onPlayClicked. TrialManager gates the start first. Then RomLocator either resolves a
 * ready ROM, or the user is asked for one through pickRom, which imports the file and starts the
 * emulator. Trial dialogs lead into YooKassaLicenseFlow purchase or key activation, and a success
 * recreates the activity. dispatchKeyEvent maps gamepad keys onto the same click handlers.
 */
package com.example.dendysegaemu

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GameDetailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only when the id matches a catalog game. Otherwise the activity
     * finishes before assignment, which is why onResume checks isInitialized.
     */
    private lateinit var entry: GameCatalogEntry

    /**
     * Registered as a field initializer, before the activity is started. A null uri means the
     * picker was cancelled. On a successful import the emulator starts with no save-state path.
     */
    private val pickRom = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        if (RomLocator.importFromUri(this, entry, uri)) {
            startEmulator()
        } else {
            Toast.makeText(this, "Не удалось прочитать файл ROM", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game_detail)

        val gameId = intent.getStringExtra(EXTRA_GAME_ID)
        // An unknown or missing id shows a toast and finishes, and the return keeps every later
        // line from touching the unassigned entry.
        entry = GameCatalog.games(this).firstOrNull { it.id == gameId } ?: run {
            Toast.makeText(this, "Игра не найдена в каталоге", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        findViewById<Button>(R.id.btn_back).setOnClickListener { finish() }

        // The cover source is chosen in this order: the file path, then the bundled asset path
        // turned into an android_asset URI, then fallbackIcon. Glide keeps no disk-cache copy of
        // it.
        Glide.with(this)
            .load(
                entry.coverFilePath
                    ?: entry.coverResourcePath
                        ?.let { "file:///android_asset/$it" }
                    ?: entry.fallbackIcon
            )
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(findViewById(R.id.detail_icon))
        findViewById<TextView>(R.id.detail_title).text = entry.title
        findViewById<TextView>(R.id.detail_category).text = entry.genre
        findViewById<TextView>(R.id.detail_age).text = entry.ageRating

        val favBtn = findViewById<android.widget.ImageButton>(R.id.detail_favorite)
        // Reads Favorites on every call, so after toggle the icon shows the stored state rather
        // than a local flag.
        fun updateIcon() = favBtn.setImageResource(
            if (Favorites.isFavorite(this, entry.id)) R.drawable.ic_favorite_on
            else R.drawable.ic_favorite_off
        )
        updateIcon()
        favBtn.setOnClickListener {
            Favorites.toggle(this, entry.id)
            updateIcon()
        }

        findViewById<Button>(R.id.btn_play).setOnClickListener { onPlayClicked() }
        applyTvLayoutIfNeeded()
        // Focus is requested after the TV resizing so a D-pad or gamepad user can press A on Play
        // at once.
        findViewById<Button>(R.id.btn_play).requestFocus()
    }

    private fun applyTvLayoutIfNeeded() {
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        if (!isTv) return

        // Compact when the screen height is at most 540dp. For example, 1080px at density 2 gives
        // 540dp and is compact, while at density 1.5 it gives 720dp and uses the larger sizes.
        val compact = resources.configuration.screenHeightDp <= 540
        val iconWidth = if (compact) 132 else 180
        val iconHeight = if (compact) 185 else 252

        findViewById<Button>(R.id.btn_back).apply {
            textSize = if (compact) 18f else 21f
            layoutParams.height = dp(if (compact) 52 else 64)
            requestLayout()
        }

        // Resizes the icon's parent rather than the ImageView itself. This is skipped if the
        // parent is not a View or has no layout params.
        findViewById<ImageView>(R.id.detail_icon).parent?.let { parent ->
            (parent as? android.view.View)?.layoutParams?.apply {
                width = dp(iconWidth)
                height = dp(iconHeight)
                parent.requestLayout()
            }
        }

        findViewById<TextView>(R.id.detail_title).textSize = if (compact) 24f else 30f
        findViewById<TextView>(R.id.detail_category).textSize = if (compact) 17f else 20f
        findViewById<TextView>(R.id.detail_age).textSize = if (compact) 14f else 17f

        findViewById<Button>(R.id.btn_play).apply {
            textSize = if (compact) 20f else 24f
            layoutParams.height = dp(if (compact) 58 else 68)
            // The extra top margin is applied only in compact mode and only when the params
            // support margins.
            if (compact) {
                (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = dp(12)
            }
            requestLayout()
        }

        if (compact) {
            findViewById<android.view.View>(R.id.detail_root).setPadding(dp(16), dp(10), dp(16), dp(10))
            findViewById<android.view.View>(R.id.detail_saves_list).let { list ->
                list.layoutParams.height = dp(78)
                list.requestLayout()
            }
        }
    }

    /**
     * Truncates toward zero, e.g. 52dp at density 2.625 is 136.5, giving 136px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    override fun onResume() {
        super.onResume()
        // Also runs after returning from the emulator, so new saves appear. The guard covers the
        // case where onCreate finished early.
        if (this::entry.isInitialized) renderSavedStates()
    }

    private fun renderSavedStates() {
        val section = findViewById<android.view.View>(R.id.detail_saves_section)
        val container = findViewById<android.widget.LinearLayout>(R.id.detail_saves_container)
        // Clearing first keeps repeated resumes from duplicating buttons.
        container.removeAllViews()

        val rom = RomLocator.resolve(this, entry)
        // With no resolved ROM no saves are looked up. A null list from the store counts as empty,
        // which hides the whole section.
        val saves = if (rom != null) SaveStateStore.list(this, entry.emuSystem, rom).orEmpty() else emptyList()
        section.visibility = if (saves.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
        if (saves.isEmpty()) return

        // createdAt is treated as epoch milliseconds and shown in a Russian-locale day.month.year
        // hour:minute form.
        val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru", "RU"))
        saves.forEach { save ->
            val btn = Button(this)
            btn.text = "Продолжить: " + format.format(Date(save.createdAt))
            btn.isAllCaps = false
            btn.setOnClickListener {
                // Each button passes its own save file's absolute path, still through the trial
                // check in onPlayClicked.
                onPlayClicked(saveStatePath = save.file.absolutePath)
            }
            container.addView(btn)
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the first down event is handled, so holding a button does not click repeatedly.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            // Checked before the when, so the MODE key from this device always acts as Play.
            if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE && event.device?.isGameSirX5Lite() == true) {
                findViewById<Button>(R.id.btn_play).performClick()
                return true
            }
            when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    // If nothing clickable is focused, A falls through to the default handling
                    // below.
                    val focused = currentFocus
                    if (focused != null && focused.isClickable) {
                        focused.performClick()
                        return true
                    }
                }
                KeyEvent.KEYCODE_BUTTON_B -> {
                    finish()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Virtual devices are excluded. Both vendor and product id must match the companion constants.
     */
    private fun InputDevice.isGameSirX5Lite(): Boolean {
        return !isVirtual &&
            vendorId == GAME_SIR_VENDOR_ID &&
            productId == GAME_SIR_PRODUCT_ID
    }

    private fun onPlayClicked(saveStatePath: String? = null) {
        // The trial gate comes first, so even a ready ROM or a save-state button cannot start the
        // game once it fails.
        if (!TrialManager.canStartGame(this)) {
            showTrialCompleteDialog()
            return
        }
        if (RomLocator.isReady(this, entry)) {
            startEmulator(saveStatePath = saveStatePath)
        } else {
            // The dialog only launches the picker. Starting the emulator happens in pickRom's
            // callback after import.
            AlertDialog.Builder(this)
                .setTitle("Нужен файл игры")
                .setMessage("Укажи файл ROM для «${entry.title}» — он запомнится, спрашивать повторно не будем.")
                .setPositiveButton("Выбрать файл") { _, _ -> pickRom.launch(arrayOf("*/*")) }
                .setNegativeButton("Отмена", null)
                .show()
        }
    }

    private fun showTrialCompleteDialog() {
        AlertDialog.Builder(this)
            .setTitle("Пробная версия завершена")
            .setMessage("Вы использовали 10 минут игры. Полная версия откроет все игры навсегда.")
            .setPositiveButton("Купить за 99 ₽") { _, _ ->
                showPurchaseNotice()
            }
            .setNeutralButton("Активировать ключ") { _, _ ->
                activateLicense()
            }
            .setNegativeButton("Позже", null)
            .show()
    }

    private fun showPurchaseNotice() {
        // Avoids showing a dialog on an activity that is already closing.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Оплата полной версии")
            .setMessage("Оплата проходит через ЮKassa. После оплаты полная версия будет привязана к этому устройству.")
            .setNeutralButton("Активировать ключ") { _, _ -> activateLicense() }
            .setPositiveButton("Перейти к оплате") { _, _ -> startPurchase() }
            .setNegativeButton("Вернуться", null)
            .show()
    }

    private fun startPurchase() {
        // When the SDK flow starts, its result arrives in onActivityResult. Otherwise the
        // callback-based purchase runs.
        if (YooKassaLicenseFlow.startMobileSdkIfSupported(this)) return
        YooKassaLicenseFlow.purchase(
            this,
            object : YooKassaLicenseFlow.Callback {
                override fun success() {
                    // Recreating reruns onCreate, so the screen is rebuilt after the license
                    // change.
                    recreate()
                }

                override fun failure(message: String) {
                    Toast.makeText(this@GameDetailActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    private fun activateLicense() {
        YooKassaLicenseFlow.activate(
            this,
            object : YooKassaLicenseFlow.Callback {
                override fun success() {
                    Toast.makeText(this@GameDetailActivity, "Полная версия активирована", Toast.LENGTH_SHORT).show()
                    recreate()
                }

                override fun failure(message: String) {
                    Toast.makeText(this@GameDetailActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a matching SDK request with RESULT_OK recreates the screen. A cancel or any other
        // result leaves it unchanged.
        if (YooKassaLicenseFlow.isMobileSdkRequest(requestCode) && resultCode == RESULT_OK) {
            recreate()
        }
    }

    private fun startEmulator(saveStatePath: String? = null) {
        // The ROM is resolved again here instead of trusting isReady or the import result. A null
        // path shows a toast and starts nothing.
        val romPath = RomLocator.resolve(this, entry)
        if (romPath == null) {
            Toast.makeText(this, "Не удалось подготовить ROM", Toast.LENGTH_LONG).show()
            return
        }
        startActivity(
            Intent(this, EmulatorActivity::class.java).apply {
                // These extra keys are plain literals that EmulatorActivity must read under the
                // same names. The system is sent as its enum name.
                putExtra("extra_rom_path", romPath)
                putExtra("extra_system", entry.emuSystem.name)
                putExtra("extra_game_title", entry.title)
                if (saveStatePath != null) {
                    putExtra("extra_save_state_path", saveStatePath)
                }
            }
        )
    }

    companion object {
        /**
         * Callers put the catalog id under this key when opening the screen.
         */
        const val EXTRA_GAME_ID = "extra_game_id"
        private const val GAME_SIR_VENDOR_ID = 0x3537
        private const val GAME_SIR_PRODUCT_ID = 0x1116
    }
}
