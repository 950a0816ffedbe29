/*
 * Assembles a JSON metadata document for a captured artifact from values stored by chained
 * setters. The build method makes a platform object and nests it in an agent object, turns width
 * and height into the artifact's params, and fills a payload array with the MRZ entry followed by
 * the bidi code entries. It then wraps these in an artifact object and finally in a top-level
 * document with a timestamp and integrity fields. Setters can be called in any order, but build
 * throws IllegalArgumentException unless integrity, agent, agent version, artifact class, mime
 * type, width and height are all set.
 */
package com.talbetro.metadata

import android.os.Build
import android.util.Base64
import com.talbetro.bidicode.entities.BidiCodeInfo
import com.talbetro.bidicode.entities.BidiCodeType
import com.talbetro.metadata.entities.ArtifactClass
import com.talbetro.metadata.entities.ReadableDataType
import com.talbetro.metadata.entities.SaltGenerator
import com.talbetro.metadata.entities.SdkCaptureMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

open class ArtifactMetadataBuilder {
    /**
     * The whole string must be type/subtype with an optional +suffix, so "image/jpeg" and
     * "application/ld+json" pass, while "image" and "image/jpeg; q=1" fail.
     */
    private val mimePattern: Pattern = Pattern.compile("\\w+/[-.\\w]+(?:\\+[-.\\w]+)?")
    private val dateFormatter: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
    private var agent: SdkCaptureMode? = null
    private var agentVersion: String? = null
    private var artifactClass: ArtifactClass? = null
    private var height: String? = null
    /**
     * Has no null default, so build checks isInitialized before anything reads it in
     * buildDocument.
     */
    private lateinit var integrity: SaltGenerator
    private var bidiCodes: List<BidiCodeInfo>? = null
    private var mimeType: String? = null
    private var mrz: String? = null
    private var timestamp: Date? = null
    private var width: String? = null

    fun setBidiCodes(bidiCodes: List<BidiCodeInfo>?): ArtifactMetadataBuilder {
        this.bidiCodes = bidiCodes
        return this
    }

    fun setMrz(mrz: String?): ArtifactMetadataBuilder {
        this.mrz = mrz
        return this
    }

    fun setAgent(agent: SdkCaptureMode): ArtifactMetadataBuilder {
        this.agent = agent
        return this
    }

    fun setArtifactClass(artifactClass: ArtifactClass): ArtifactMetadataBuilder {
        this.artifactClass = artifactClass
        return this
    }

    fun setAgentVersion(agentVersion: String): ArtifactMetadataBuilder {
        this.agentVersion = agentVersion
        return this
    }

    fun setIntegrity(integrity: SaltGenerator): ArtifactMetadataBuilder {
        this.integrity = integrity
        return this
    }

    fun setTimestamp(timestamp: Date): ArtifactMetadataBuilder {
        this.timestamp = timestamp
        return this
    }

    fun setMimeType(mimeType: String): ArtifactMetadataBuilder {
        // Empty input would also fail the pattern; this earlier check only gives it a separate
        // message.
        require(!mimeType.isEmpty()) { "The mimetype can't be empty." }
        require(mimePattern.matcher(mimeType).matches()) { "The mimetype is not valid." }
        this.mimeType = mimeType
        return this
    }

    fun setHeight(height: String): ArtifactMetadataBuilder {
        // toInt throws NumberFormatException for non-numeric text, and the original string is
        // stored, so "0042" is kept as "0042" rather than 42.
        require(height.toInt() >= 0) { "The height can't be a negative value." }
        this.height = height
        return this
    }

    fun setWidth(width: String): ArtifactMetadataBuilder {
        require(width.toInt() >= 0) { "The width can't be a negative value." }
        this.width = width
        return this
    }

    /**
     * Adds a list of bidi codes to the payload.
     *
     * @param payload the payload to add the bidi codes to
     */
    @Throws(JSONException::class)
    private fun addBidiCodes(payload: JSONArray) {
        // A null or empty list adds no entries; otherwise one object is added per code, in list
        // order.
        if (!this.bidiCodes.isNullOrEmpty()) {
            for (bidiCode in this.bidiCodes!!) {
                val data = JSONObject()
                data.put("class", ReadableDataType.BIDI_CODE.label)
                data.put("mime-type", "application/base64")
                // The numeric type is written here as a readable name and again as a raw value
                // under params.
                data.put("name", BidiCodeType.getNameFrom(bidiCode.type))

                val region = JSONObject()
                region.put("x", bidiCode.region.x)
                region.put("y", bidiCode.region.y)
                region.put("w", bidiCode.region.w)
                region.put("h", bidiCode.region.h)

                val params = JSONObject()
                params.put("region", region)
                params.put("rotation", bidiCode.rotation)
                params.put("side", bidiCode.side)
                params.put("type", bidiCode.type)

                data.put("params", params)
                // The body is written exactly as stored on the bidi code, while the MRZ body is
                // encoded in addMrz.
                data.put("body", bidiCode.data)

                payload.put(data)
            }
        }
    }

    /**
     * Adds mrz data to the payload.
     *
     * @param payload the payload to add the mrz data to
     */
    @Throws(JSONException::class)
    private fun addMrz(payload: JSONArray) {
        if (!this.mrz.isNullOrEmpty()) {
            val mrz = JSONObject()
            mrz.put("class", ReadableDataType.MRZ.label)
            mrz.put("mime-type", "application/base64")
            mrz.put("name", "mrz")
            // Base64.DEFAULT wraps long output and ends it with a newline, so the body string can
            // contain line breaks.
            mrz.put(
                "body",
                Base64.encodeToString(this.mrz!!.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
            )
            payload.put(mrz)
        }
    }

    @Throws(JSONException::class)
    protected fun buildAgent(
        agent: SdkCaptureMode?, agentVersion: String?, platform: JSONObject
    ): JSONObject {
        requireNotNull(agent) { "The agent is not set." }
        requireNotNull(agentVersion) { "The agent version is not set." }

        val agentMetadata = JSONObject()
        agentMetadata.put("name", agent.label)
        agentMetadata.put("class", "native-android")
        agentMetadata.put("version", agentVersion)
        agentMetadata.put("platform", platform)
        // JSONObject.NULL keeps these keys in the output with a null value; putting a Kotlin null
        // would leave the key out.
        agentMetadata.put("runtime", JSONObject.NULL)
        agentMetadata.put("settings", JSONObject.NULL)

        return agentMetadata
    }

    @Throws(JSONException::class)
    protected fun buildArtifact(
        artifactClass: ArtifactClass?, mimetype: String?, params: JSONObject, payload: JSONArray
    ): JSONObject {
        requireNotNull(artifactClass) { "The artifact class is not set." }
        requireNotNull(mimetype) { "The mime type is not set." }

        val artifact = JSONObject()
        artifact.put("class", artifactClass.className)
        artifact.put("mime-type", mimetype)
        artifact.put("params", params)
        // When neither MRZ nor bidi codes were added, the payload is written as JSON null, not as
        // an empty array.
        if (payload.length() == 0) {
            artifact.put("payload", JSONObject.NULL)
        } else {
            artifact.put("payload", payload)
        }

        return artifact
    }

    protected fun buildDocument(
        timestamp: String, artifact: JSONObject, agent: JSONObject
    ): JSONObject {
        // The rev and salt fields come from the integrity generator.
        val document = JSONObject()
        document.put("version", "1.0")
        document.put("timestamp", timestamp)
        document.put("artifact", artifact)
        document.put("agent", agent)
        // Both values come from the integrity generator, which build has already checked is set.
        document.put("rev", this.integrity.version)
        document.put("salt", this.integrity.saltBase64)

        return document
    }

    @Throws(JSONException::class)
    protected fun buildPlatform(): JSONObject {
        val platform = JSONObject()
        platform.put("name", "Android")
        platform.put("version", Build.VERSION.RELEASE)
        platform.put("device", Build.DEVICE)
        platform.put("params", JSONObject.NULL)

        return platform
    }

    @Throws(JSONException::class)
    protected fun buildSize(width: String?, height: String?): JSONObject {
        requireNotNull(height) { "The value for height is not set." }
        requireNotNull(width) { "The value for width is not set." }

        val size = JSONObject()
        // Width and height go into the JSON as strings, just as the setters received them.
        size.put("width", width)
        size.put("height", height)

        return size
    }

    protected fun formatTimestamp(timestamp: Date?): String {
        // The zone is set before every format, and the pattern ends with a literal Z, so a Date at
        // epoch 0 becomes "1970-01-01T00:00:00.000Z"; a null timestamp uses the current time.
        this.dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
        return if (timestamp == null) this.dateFormatter.format(Date()) else this.dateFormatter.format(
            timestamp
        )
    }

    @Throws(JSONException::class)
    fun build(): JSONObject {
        // Checked first, so a missing integrity fails before any other part is built.
        require(this::integrity.isInitialized) { "The MRZ can't be empty." }

        val platform = this.buildPlatform()
        // Missing values are reported in the order they are built: agent, agent version, height,
        // width, artifact class, then mime type.
        val agent = buildAgent(this.agent, this.agentVersion, platform)
        val size = buildSize(this.width, this.height)
        val payload = JSONArray()
        // The MRZ entry is added before the bidi codes, so when both are present it is always
        // first in the payload.
        this.addMrz(payload)
        this.addBidiCodes(payload)
        val artifactMetadata = buildArtifact(this.artifactClass, this.mimeType, size, payload)
        return buildDocument(formatTimestamp(this.timestamp), artifactMetadata, agent)
    }
}
