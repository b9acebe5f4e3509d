/*
 * Builds the game list from ROMs bundled in the app's assets plus games imported at runtime.
 * Bundled ROM names are sorted case-insensitively, paired with any cover image whose key matches,
 * and turned into Game Boy Advance entries. Imported entries are appended after them, and entries
 * with a repeated id are dropped.
 */
package com.example.dendysegaemu

import android.content.Context

object GameCatalog {

    private const val ROM_DIRECTORY = "roms/gba"
    private const val COVER_DIRECTORY = "covers/gba"
    private const val ROM_EXTENSION = ".gba"
    val COVER_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp")

    fun games(context: Context): List<GameCatalogEntry> {
        // Any exception while reading assets leaves the bundled part empty, so imported games
        // still appear.
        val bundledGames = runCatching {
            // Covers are keyed so that "Zelda.GBA" and "zelda.png" both map to "zelda"; if two
            // covers share a key, the later one in the listing wins.
            val coversByKey = context.assets.list(COVER_DIRECTORY)
                .orEmpty()
                .filter { fileName ->
                    fileName.substringAfterLast('.', "").lowercase() in COVER_EXTENSIONS
                }
                .associateBy { fileName -> coverKey(fileName) }

            context.assets.list(ROM_DIRECTORY)
                .orEmpty()
                .filter { fileName -> fileName.endsWith(ROM_EXTENSION, ignoreCase = true) }
                .sortedBy { fileName -> fileName.lowercase() }
                .map { fileName ->
                    GameCatalogEntry(
                        id = gameId(fileName),
                        title = fileName.removeSuffixIgnoreCase(ROM_EXTENSION),
                        system = EmuSystem.GAME_BOY_ADVANCE.displayName,
                        ageRating = "0+",
                        emuSystem = EmuSystem.GAME_BOY_ADVANCE,
                        fallbackIcon = R.drawable.ic_game_placeholder,
                        screenshotResources = emptyList(),
                        genre = EmuSystem.GAME_BOY_ADVANCE.displayName,
                        romPath = "$ROM_DIRECTORY/$fileName",
                        coverResourcePath = coversByKey[coverKey(fileName)]?.let { coverFileName ->
                            "$COVER_DIRECTORY/$coverFileName"
                        }
                    )
                }
        }.getOrDefault(emptyList())

        return (bundledGames + ImportedGameLibrary.entries(context))
            .distinctBy(GameCatalogEntry::id)
    }

    /** Imported games use the same rule, so a clash keeps the bundled game. */
    fun gameId(romFileName: String) = "gba_${romFileName.hashCode().toUInt().toString(16)}"

    private fun String.removeSuffixIgnoreCase(suffix: String): String = if (
        endsWith(suffix, ignoreCase = true)
    ) {
        // Drops as many characters as the suffix has, so "Zelda.GBA" gives the title "Zelda".
        dropLast(suffix.length)
    } else {
        this
    }

    private fun coverKey(fileName: String): String = fileName
        .substringBeforeLast('.')
        .trimEnd(']', ' ')
        .lowercase()
}
