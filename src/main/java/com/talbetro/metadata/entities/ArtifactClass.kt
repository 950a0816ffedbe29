package com.talbetro.metadata.entities

/**
 * The kind of a saved artifact, with the class name its metadata carries.
 */
enum class ArtifactClass(val className: String) {
    DOCUMENT_OBVERSE("document-obverse"),
    DOCUMENT_REVERSE("document-reverse")
}
