/*
 * Immutable pairing of two parameter-name strings with a LatLng coordinate.
 */
package com.quavaren.wallaby.data

import com.google.android.gms.maps.model.LatLng

data class StreamLocationParameters(
    val latParam: String,
    val lonParam: String,
    val latLng: LatLng
)
