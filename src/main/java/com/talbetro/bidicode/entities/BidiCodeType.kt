package com.talbetro.bidicode.entities

/**
 * The 2D code formats the detector reads; a code's type is the ordinal of its format.
 */
enum class BidiCodeType {
    QR_CODE, PDF_417, DATA_MATRIX, AZTEC;

    companion object {
        /**
         * Returns the name of the format whose ordinal is type.
         */
        fun getNameFrom(type: Int): String = entries[type].name
    }
}
