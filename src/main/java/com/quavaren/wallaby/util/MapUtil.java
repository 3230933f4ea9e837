/*
 * Empty holder class whose private constructor throws, so no instance can ever be created.
 */
package com.quavaren.wallaby.util;

public class MapUtil {

    private MapUtil() {
        throw new RuntimeException("No Instances");
    }

}
