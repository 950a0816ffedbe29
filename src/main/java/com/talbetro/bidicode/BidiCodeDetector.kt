package com.talbetro.bidicode

import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.ResultMetadataType
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.talbetro.bidicode.entities.BidiCodeInfo
import com.talbetro.bidicode.entities.BidiCodeType
import java.io.ByteArrayOutputStream
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Decodes the 2D codes of preview frames and keeps those of the last frame.
 */
class BidiCodeDetector {
    private val reader = GenericMultipleBarcodeReader(MultiFormatReader())
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to BidiCodeType.entries.map { BarcodeFormat.valueOf(it.name) },
        DecodeHintType.TRY_HARDER to true
    )

    /**
     * The codes of the last frame given to detect; a frame without codes empties it.
     */
    @Volatile
    var foundCodes: List<BidiCodeInfo> = emptyList()
        private set

    /**
     * Decodes the codes in the luminance plane of an NV21 frame of the given size.
     */
    fun detect(nv21: ByteArray, width: Int, height: Int) {
        val source = PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false)
        foundCodes = try {
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).map { toInfo(it) }
        } catch (e: NotFoundException) {
            emptyList()
        }
    }

    private fun toInfo(result: Result): BidiCodeInfo {
        // Some formats leave null places among their points.
        val points = result.resultPoints.filterNotNull()
        val x = points.minOf { it.x }.toInt()
        val y = points.minOf { it.y }.toInt()
        val region = BidiCodeInfo.Region(x, y, points.maxOf { it.x }.toInt() - x, points.maxOf { it.y }.toInt() - y)
        // The top-left and top-right corners, where the format's points say which they are.
        val top = when (result.barcodeFormat) {
            BarcodeFormat.QR_CODE -> points[1] to points[2]
            BarcodeFormat.DATA_MATRIX -> points[0] to points[3]
            else -> null
        }
        val rotation = if (top == null) {
            result.resultMetadata?.get(ResultMetadataType.ORIENTATION) as Int? ?: 0
        } else {
            val degrees = Math.toDegrees(atan2((top.second.y - top.first.y).toDouble(), (top.second.x - top.first.x).toDouble()))
            (degrees.roundToInt() + 360) % 360
        }
        val side = if (top == null) region.w else hypot(top.second.x - top.first.x, top.second.y - top.first.y).roundToInt()
        // Byte-mode segments keep binary content as it was; other codes give their text.
        @Suppress("UNCHECKED_CAST")
        val segments = result.resultMetadata?.get(ResultMetadataType.BYTE_SEGMENTS) as List<ByteArray>?
        val content = if (segments == null) result.text.toByteArray(Charsets.UTF_8)
            else ByteArrayOutputStream().also { out -> segments.forEach { out.write(it) } }.toByteArray()
        return BidiCodeInfo(
            BidiCodeType.valueOf(result.barcodeFormat.name).ordinal, region, rotation, side,
            Base64.encodeToString(content, Base64.NO_WRAP)
        )
    }
}
