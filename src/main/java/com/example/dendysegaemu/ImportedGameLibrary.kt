/*
 * Builds catalog entries from the files in the external roms/gba folder. Only files whose
 * extension matches the system's ROM extension, ignoring case, are kept, sorted by lower-cased
 * name. Each entry takes its title from the file name without its extension and gets a placeholder
 * icon and no screenshots. Its romPath is the absolute file path, which RomLocator uses directly.
 */
package com.example.dendysegaemu

import android.content.Context

/** ROMs the user put into the app's external files folder roms/gba, with covers beside them. */
object ImportedGameLibrary {

    fun entries(context: Context): List<GameCatalogEntry> {
        val system = EmuSystem.GAME_BOY_ADVANCE
        // getExternalFilesDir gives null when external storage is unavailable, and listFiles gives
        // null on error; both lead to an empty list.
        val files = context.getExternalFilesDir("roms/gba")?.listFiles().orEmpty()
        // Covers are searched among all files, not only ROMs: the base names must match exactly,
        // and the extension is compared lower-cased, so Mine.JPG can serve Mine.gba.
        return files
            .filter { file -> file.extension.equals(system.romExtension, ignoreCase = true) }
            .sortedBy { file -> file.name.lowercase() }
            .map { rom ->
                GameCatalogEntry(
                    id = GameCatalog.gameId(rom.name),
                    title = rom.nameWithoutExtension,
                    system = system.displayName,
                    ageRating = "0+",
                    emuSystem = system,
                    fallbackIcon = R.drawable.ic_game_placeholder,
                    screenshotResources = emptyList(),
                    genre = system.displayName,
                    romPath = rom.absolutePath,
                    coverResourcePath = null,
                    coverFilePath = files.firstOrNull { file ->
                        file.nameWithoutExtension == rom.nameWithoutExtension &&
                            file.extension.lowercase() in GameCatalog.COVER_EXTENSIONS
                    }?.absolutePath
                )
            }
    }
}
