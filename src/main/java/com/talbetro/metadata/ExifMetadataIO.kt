/*
 * Stamps a document JPEG with signed capture metadata. writeDocumentCaptureMetadata checks and
 * strips the trailing hash and reads the image size. It builds the metadata JSON and lets
 * ExifInterface write it through a temporary cache file. The rewritten bytes then go to
 * MacSignature with the same salt and timestamp the metadata was built with.
 */
package com.talbetro.metadata

import android.content.Context
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.talbetro.bidicode.entities.BidiCodeInfo
import com.talbetro.metadata.entities.ArtifactClass
import com.talbetro.metadata.entities.MacSignature
import com.talbetro.metadata.entities.SaltGenerator
import com.talbetro.metadata.entities.SdkCaptureMode
import com.talbetro.metadata.entities.TrailingHashPayload
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.Date

/**
 * Writes the signed capture metadata into JPEG artifacts.
 */
object ExifMetadataIO {
    /**
     * Takes a JPEG followed by the SHA-256 of the artifact class name, writes the metadata JSON
     * into the JPEG's EXIF UserComment and returns the JPEG with the MAC signature block appended.
     * Any failure is thrown as IllegalStateException.
     */
    @JvmStatic
    fun writeDocumentCaptureMetadata(
        context: Context, version: String, data: ByteArray, codes: List<BidiCodeInfo>?,
        artifactClass: ArtifactClass
    ): ByteArray {
        val hashed = TrailingHashPayload(data, artifactClass)
        // Runs before the try, so a hash mismatch reaches the caller as this IllegalStateException
        // directly.
        check(hashed.hashVerified) { "The data does not end with the hash of ${artifactClass.className}." }
        val jpeg = hashed.payload
        // With inJustDecodeBounds, decodeByteArray fills only outWidth and outHeight and allocates
        // no pixels; for bytes it cannot decode, both are set to -1 and written as such.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // Created once and used by both the metadata and the signature, so the two carry the same
        // salt and time.
        val integrity = SaltGenerator()
        val timestamp = Date()
        // The file lives only while ExifInterface rewrites the JPEG.
        var file: File? = null
        try {
            val metadata = ArtifactMetadataBuilder()
                .setAgent(SdkCaptureMode.DOCUMENT_CAPTURE)
                .setAgentVersion(version)
                .setArtifactClass(artifactClass)
                .setWidth(bounds.outWidth.toString())
                .setHeight(bounds.outHeight.toString())
                .setBidiCodes(codes)
                .setMimeType("image/jpeg")
                .setTimestamp(timestamp)
                .setIntegrity(integrity)
                .build()
            // ExifInterface.saveAttributes rewrites a file on disk, so the bytes are staged in the
            // cache directory first.
            file = File.createTempFile("metadata", ".jpg", context.cacheDir)
            file.writeBytes(jpeg)
            val exif = ExifInterface(file.absolutePath)
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, metadata.toString())
            exif.saveAttributes()
            // The file is read back after saveAttributes, so the signed bytes include the new
            // UserComment, and before the finally block deletes it.
            return MacSignature(integrity, timestamp, file.readBytes()).blockSignature
        } catch (e: IOException) {
            throw IllegalStateException("The metadata could not be written.", e)
        } catch (e: JSONException) {
            throw IllegalStateException("The metadata could not be built.", e)
        } catch (e: IllegalArgumentException) {
            throw IllegalStateException("The metadata could not be built.", e)
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException("The metadata could not be signed.", e)
        } finally {
            // Runs on success and on every failure; file is still null if createTempFile itself
            // threw.
            file?.delete()
        }
    }
}
