package com.talbetro.bidicode.entities

/**
 * A 2D code found in a frame: its type (a BidiCodeType ordinal), the frame region around it, its
 * rotation in degrees clockwise, the length in pixels of its top side, and its content in Base64.
 */
data class BidiCodeInfo(
    val type: Int,
    val region: Region,
    val rotation: Int,
    val side: Int,
    val data: String
) {
    /**
     * An upright rectangle of the frame, in pixels.
     */
    data class Region(val x: Int, val y: Int, val w: Int, val h: Int)
}
