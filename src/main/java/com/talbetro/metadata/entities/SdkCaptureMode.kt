package com.talbetro.metadata.entities

/**
 * The capture that made an artifact, with the agent name its metadata carries.
 */
enum class SdkCaptureMode(val label: String) {
    DOCUMENT_CAPTURE("document-capture")
}
