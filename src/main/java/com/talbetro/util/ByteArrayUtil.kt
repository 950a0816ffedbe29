package com.talbetro.util

/**
 * Builds byte arrays from ints and strings.
 */
object ByteArrayUtil {
    /**
     * Returns the low byte of each int, so 255 gives 0xFF.
     */
    @JvmStatic
    fun byteArrayOfInts(vararg ints: Int): ByteArray = ByteArray(ints.size) { ints[it].toByte() }

    /**
     * Returns the UTF-8 bytes of the string.
     */
    @JvmStatic
    fun toByteArray(string: String): ByteArray = string.toByteArray(Charsets.UTF_8)
}
