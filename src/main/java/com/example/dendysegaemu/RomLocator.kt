/*
 * Finds a file path that the emulator core can open for a catalog game, copying content into the
 * app's private roms folder when needed. resolve and importFromUri share one kept-copy path per
 * game id and ROM extension. The copy helper removes the target whenever the copy fails or comes
 * out empty, so a non-empty kept file is always a complete earlier copy.
 */
package com.example.dendysegaemu

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.InputStream

object RomLocator {

    /**
     * The kept copy comes first, then an imported file at romPath, then the bundled asset, which
     * is copied into the kept copy once because the emulator core needs a file path.
     */
    fun resolve(context: Context, entry: GameCatalogEntry): String? {
        val kept = keptCopy(context, entry)
        // length() is 0 for a missing file too, so this one check covers both an absent and an
        // empty kept copy.
        if (kept.length() > 0) return kept.absolutePath
        val file = File(entry.romPath)
        if (file.isFile && file.length() > 0) return file.absolutePath
        return if (copy(kept) { context.assets.open(entry.romPath) }) kept.absolutePath else null
    }

    /**
     * A bundled game may be copied into filesDir as a side effect of this check.
     */
    fun isReady(context: Context, entry: GameCatalogEntry): Boolean = resolve(context, entry) != null

    /** Keeps the picked document, so the user is asked for it only once. */
    fun importFromUri(context: Context, entry: GameCatalogEntry, uri: Uri): Boolean =
        copy(keptCopy(context, entry)) { context.contentResolver.openInputStream(uri) }

    private fun keptCopy(context: Context, entry: GameCatalogEntry) =
        File(context.filesDir, "roms/${entry.id}.${entry.emuSystem.romExtension}")

    /** An unreadable or empty source leaves no file behind. */
    private fun copy(target: File, open: () -> InputStream?): Boolean {
        val copied = runCatching {
            target.parentFile?.mkdirs()
            // A null stream makes the !! throw, and runCatching turns that, like any read or write
            // error, into false.
            open()!!.use { input -> target.outputStream().use { input.copyTo(it) } }
            target.length() > 0
        }.getOrDefault(false)
        if (!copied) target.delete()
        return copied
    }
}
