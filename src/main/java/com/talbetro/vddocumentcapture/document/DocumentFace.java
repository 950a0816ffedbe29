package com.talbetro.vddocumentcapture.document;

/**
 * The side of a document.
 */
public enum DocumentFace {
    OBVERSE, REVERSE
}
