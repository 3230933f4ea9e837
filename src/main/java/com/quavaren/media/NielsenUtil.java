/*
 * Uninstantiable holder whose private constructor throws if it is ever reached.
 */
package com.quavaren.media;

public final class NielsenUtil {

    private NielsenUtil() {
        throw new RuntimeException("no instances");
    }

}
