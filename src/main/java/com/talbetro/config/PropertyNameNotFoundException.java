package com.talbetro.config;

/**
 * A setting that the configuration does not hold.
 */
public class PropertyNameNotFoundException extends Exception {
    public PropertyNameNotFoundException(String name) {
        super("Property not found: " + name);
    }
}
