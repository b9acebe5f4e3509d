/*
 * Lists the emulated systems, each naming its core library and ROM file extension.
 */
package com.example.dendysegaemu

enum class EmuSystem(
    val displayName: String,
    val coreFileName: String,
    val romExtension: String
) {
    GAME_BOY_ADVANCE("Game Boy Advance", "libcore_mgba.so", "gba")
}
