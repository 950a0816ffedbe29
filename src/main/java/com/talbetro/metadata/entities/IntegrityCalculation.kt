package com.talbetro.metadata.entities

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Digests and MACs of byte arrays.
 */
class IntegrityCalculation {
    companion object {
        /**
         * Returns the digest of bytes with the given algorithm, such as "SHA-256".
         */
        fun hashString(bytes: ByteArray, algorithm: String): ByteArray =
            MessageDigest.getInstance(algorithm).digest(bytes)

        /**
         * Returns the MAC of value keyed by key with the given algorithm, such as "HmacSHA256".
         */
        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
        fun generateMac(key: ByteArray, value: ByteArray, algorithm: String): ByteArray {
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(key, algorithm))
            return mac.doFinal(value)
        }
    }
}
