package com.talbetro.config;

/**
 * A colour setting whose value is not a colour.
 */
public class IllegalColorValueException extends Exception {
    public IllegalColorValueException(String name, String value, Throwable cause) {
        super("Illegal color value for " + name + ": " + value, cause);
    }
}
