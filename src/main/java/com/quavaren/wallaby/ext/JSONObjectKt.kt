/*
 * Reads an optional string field, mapping absent, JSON-null or empty values to null.
 */
@file:JvmName("JSONObjectKt")

package com.quavaren.wallaby.ext

import org.json.JSONObject

fun JSONObject.optStringNull(key: String?): String? {
    // isNull runs first, so JSON null never reaches optString's text conversion.
    return if (isNull(key)) null else optString(key).ifEmpty { null }
}
