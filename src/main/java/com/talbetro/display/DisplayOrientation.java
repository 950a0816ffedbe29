package com.talbetro.display;

/**
 * The orientation the capture screen is shown in.
 */
public enum DisplayOrientation {
    PORTRAIT,
    LANDSCAPE
}
