/*
 * Draws a new 16-byte random salt per instance, also exposed as trimmed Base64 text.
 */
package com.talbetro.metadata.entities

import android.util.Base64

import java.security.SecureRandom

class SaltGenerator {

    val version = "20201101"
    val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
    val saltBase64
        get() = Base64.encodeToString(salt, Base64.DEFAULT).trim()

}
