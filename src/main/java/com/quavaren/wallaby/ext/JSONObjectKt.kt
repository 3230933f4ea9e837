/*
 * optStringNull returns null instead of an empty string when the key is missing or its value is
 * empty.
 */
@file:JvmName("JSONObjectKt")

package com.quavaren.wallaby.ext

import org.json.JSONObject

fun JSONObject.optStringNull(key: String?): String? {
    return optString(key).ifEmpty { null }
}
