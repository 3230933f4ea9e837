package com.talvetix.util;

/**
 * An enum whose constants stand for values of the config (an int or a string); {@link ReverseEnumMap} maps the
 * values back to the constants.
 */
public interface EnumConverter<T> {
    T convert();
}
