/*
 * Holds no members, and its private constructor throws, so it cannot be instantiated.
 */
package com.quavaren.wallaby.util;

public class TextInputLayoutHelper {

    private TextInputLayoutHelper() {
        throw new RuntimeException("no instantiation");
    }
}
