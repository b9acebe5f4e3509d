package com.example.dendysegaemu

/** romPath is an asset path for bundled games and a file path for imported ones. */
data class GameCatalogEntry(
    val id: String,
    val title: String,
    val system: String,
    val ageRating: String,
    val emuSystem: EmuSystem,
    val fallbackIcon: Int,
    val screenshotResources: List<Int>,
    val genre: String,
    val romPath: String,
    val coverResourcePath: String?,
    val coverFilePath: String? = null
)
