/*
 * Builds a signature block for a byte payload from a date and a random salt. The constructor
 * hashes the UTC timestamp plus a table chosen by the date's seconds. It uses that digest as the
 * HMAC key over the salt, then uses the resulting MAC as the key for an HMAC over the payload. The
 * final MAC is framed with a length field, the header tag and the markers, then appended to the
 * payload and exposed as blockSignature.
 */
package com.talbetro.metadata.entities

import com.talbetro.util.ByteArrayUtil

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class MacSignature @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class) constructor(
    integrity: SaltGenerator,
    date: Date,
    bytes: ByteArray
) {

    // ============= String Transformation Parameters ===============================

    private val timestampFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT)

    // ============= Cryptographic Parameters =======================================

    private val macAlgorithm = "HmacSHA256"
    private val digestAlgorithm = "SHA-256"

    //============= Byte Transformation Parameters ==================================

    private val headerTag = "VDAS0\u0000"
    private val prefixMarker = ByteArrayUtil.byteArrayOfInts(255, 224)
    private val suffixMarker = ByteArrayUtil.byteArrayOfInts(255, 217)

    // ============== Parameters to be calculated / set to initial values ==============

    private val macSignature: ByteArray
    val blockSignature: ByteArray

    init {
        val timestampDigest = calculateTimestampDigest(date)
        val saltedDigest = macSignature(timestampDigest, integrity.salt)

        val headerBytes = ByteArrayUtil.toByteArray(headerTag)

        // signatureBlock reads this property, so it has to be assigned before the call below.
        macSignature = macSignature(saltedDigest, bytes)

        blockSignature = signatureBlock(headerBytes, bytes)
    }

    private fun calculateTimestampDigest(date: Date): ByteArray {
        timestampFormat.timeZone = TimeZone.getTimeZone("UTC")
        val timestamp = timestampFormat.format(date)
        val calendar = Calendar.getInstance()
        calendar.time = date
        // The seconds value picks the table by remainder: second 40 gives 40 % 13 = 1, so
        // tableSecond.
        val seconds = calendar[Calendar.SECOND]
        val secondsTable = ByteTables.selectTable(seconds)
        val timestampBytes = ByteArrayUtil.toByteArray(timestamp)
        val input = timestampBytes + secondsTable
        return IntegrityCalculation.hashString(input, digestAlgorithm)
    }

    // Two-byte length field; only the low byte carries the content size.
    private fun getBlockLengthHeader(allContent: ByteArray): ByteArray {
        val header = ByteArray(2)
        // Only the low eight bits survive: a size of 300 would be written as 44, and header[0]
        // stays 0.
        header[1] = allContent.size.toByte()
        return header
    }

    private fun signatureBlock(headerBytes: ByteArray, bytes: ByteArray): ByteArray {
        val structuredPayloadWithoutHeader = headerBytes + macSignature + suffixMarker
        val header = getBlockLengthHeader(structuredPayloadWithoutHeader)
        val structuredPayload = header + structuredPayloadWithoutHeader
        // The payload's final two bytes are dropped whatever they hold, so an empty or one-byte
        // payload becomes empty; the output then ends with suffixMarker.
        val nonMetadata = bytes
            .dropLast(suffixMarker.size)
            .toByteArray()
        return nonMetadata + (prefixMarker + structuredPayload)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun macSignature(macKey: ByteArray, macValueBytes: ByteArray): ByteArray {
        return IntegrityCalculation.generateMac(macKey, macValueBytes, macAlgorithm)
    }
}
