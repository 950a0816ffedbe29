package com.talbetro.metadata.entities

/**
 * The kind of machine-readable data found on a document, with the label its metadata carries.
 */
enum class ReadableDataType(val label: String) {
    BIDI_CODE("bidi-code"),
    MRZ("mrz")
}
