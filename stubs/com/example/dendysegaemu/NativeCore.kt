// Stand-in for the native libretro core named by EmuSystem.coreFileName, which can't be built or
// loaded here: it loads a ROM file and takes keys, but draws a plain picture instead of emulating.
package com.example.dendysegaemu

import java.io.File
import java.nio.ByteBuffer

class NativeCore(val libraryName: String) {

    val width = 240
    val height = 160
    val pixels = IntArray(width * height)
    private var frame = 0L
    private val pressedKeys = mutableSetOf<Int>()

    /** Refuses a missing or empty ROM. */
    fun loadGame(romPath: String): Boolean = File(romPath).length() > 0

    fun setKey(keyCode: Int, pressed: Boolean) {
        if (pressed) pressedKeys += keyCode else pressedKeys -= keyCode
    }

    /** The green shade moves with the frame count; a held key turns the picture red. */
    fun runFrame() {
        val shade = (++frame % 256).toInt()
        pixels.fill(if (pressedKeys.isEmpty()) 0xFF000000.toInt() or (shade shl 8) else 0xFFFF0000.toInt())
    }

    /**
     * A libretro save state holds the whole machine; this one keeps only the eight-byte frame
     * count.
     */
    fun serialize(): ByteArray = ByteBuffer.allocate(Long.SIZE_BYTES).putLong(frame).array()

    fun unserialize(state: ByteArray) {
        frame = ByteBuffer.wrap(state).long
    }
}
