/*
 * Writes the emulator's state blobs and lists them per ROM. The folder is keyed only by the
 * system's enum name and the ROM's file name, so two ROMs with the same name and system share
 * their saves.
 */
package com.example.dendysegaemu

import android.content.Context
import java.io.File

/** Saves lie in filesDir/saves/<system>/<ROM file name>/, each named by its creation time. */
object SaveStateStore {

    /**
     * createdAt is read back from the file name in milliseconds, and list sorts by it, newest
     * first; a file whose name is not a number makes toLong throw.
     */
    class SaveState(val file: File, val createdAt: Long)

    /** Null when nothing was ever saved for this ROM. */
    fun list(context: Context, system: EmuSystem, romPath: String): List<SaveState>? =
        directory(context, system, romPath).listFiles()
            ?.map { file -> SaveState(file, file.nameWithoutExtension.toLong()) }
            ?.sortedByDescending(SaveState::createdAt)

    fun save(context: Context, system: EmuSystem, romPath: String, state: ByteArray): File {
        val directory = directory(context, system, romPath).apply { mkdirs() }
        // The name is the current millisecond, so two saves made within the same millisecond write
        // to one file.
        return File(directory, "${System.currentTimeMillis()}.state").apply { writeBytes(state) }
    }

    private fun directory(context: Context, system: EmuSystem, romPath: String) =
        File(context.filesDir, "saves/${system.name}/${File(romPath).name}")
}
