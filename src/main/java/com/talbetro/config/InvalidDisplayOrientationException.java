package com.talbetro.config;

/**
 * An orientation setting that is neither "portrait" nor "landscape".
 */
public class InvalidDisplayOrientationException extends Exception {
    public InvalidDisplayOrientationException(String name, String value) {
        super("Invalid display orientation for " + name + ": " + value);
    }
}
