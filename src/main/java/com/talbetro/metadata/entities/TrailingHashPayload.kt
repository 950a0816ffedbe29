package com.talbetro.metadata.entities

import com.talbetro.util.ByteArrayUtil

import java.util.Arrays

/**
 * Checks whether the given bytes end with the SHA-256 hash of the artifact class name and, if so,
 * strips that hash from the payload.
 *
 * @param bytes: The byte array possibly containing the metadata object followed by the hash value
 *
 * @param artifactClass: The object class of the metadata object
 */
class TrailingHashPayload(bytes: ByteArray, artifactClass: ArtifactClass) {
    private val algorithm = "SHA-256"
    val payload: ByteArray
    val hashVerified: Boolean

    init {
        val artifactClassHash = IntegrityCalculation.hashString(ByteArrayUtil.toByteArray(artifactClass.className), algorithm)
        val hashLength = artifactClassHash.size
        // If bytes is shorter than the hash, takeLast returns all of it, the lengths differ, and
        // the check fails.
        val suffix = bytes.takeLast(hashLength)
        hashVerified = Arrays.equals(suffix.toByteArray(), artifactClassHash)
        // The input array itself when no hash matched; otherwise a new, shorter array.
        payload = if(hashVerified) { bytes.dropLast(hashLength).toByteArray() } else { bytes }
    }
}
