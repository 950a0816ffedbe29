package com.talbetro.config;

import android.graphics.Color;

import com.talbetro.display.DisplayOrientation;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The settings of a capture: string values by name, parsed by the getters. It travels in the
 * launch intent; subclasses fill the values.
 */
public class Configuration implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The values by setting name. */
    protected final HashMap<String, String> properties = new HashMap<>();

    public String getString(String name) throws PropertyNameNotFoundException {
        String value = properties.get(name);
        if (value == null) {
            throw new PropertyNameNotFoundException(name);
        }
        return value;
    }

    /** "true" in any case is true, anything else false. */
    public boolean getBoolean(String name) throws PropertyNameNotFoundException {
        return Boolean.parseBoolean(getString(name));
    }

    public int getInteger(String name) throws PropertyNameNotFoundException {
        return Integer.parseInt(getString(name));
    }

    public double getDouble(String name) throws PropertyNameNotFoundException {
        return Double.parseDouble(getString(name));
    }

    /** A colour as Color.parseColor reads it ("#RRGGBB", "#AARRGGBB" or a colour name). */
    public int getColor(String name) throws IllegalColorValueException, PropertyNameNotFoundException {
        String value = getString(name);
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            throw new IllegalColorValueException(name, value, e);
        }
    }

    /** "portrait" or "landscape". */
    public DisplayOrientation getDisplayOrientation(String name) throws InvalidDisplayOrientationException, PropertyNameNotFoundException {
        String value = getString(name);
        switch (value) {
            case "portrait":
                return DisplayOrientation.PORTRAIT;
            case "landscape":
                return DisplayOrientation.LANDSCAPE;
            default:
                throw new InvalidDisplayOrientationException(name, value);
        }
    }
}
