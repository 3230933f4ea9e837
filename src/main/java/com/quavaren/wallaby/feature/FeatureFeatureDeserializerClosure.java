/*
 * Captures ArrayList<String> as a Gson TypeToken so generic string lists deserialize.
 */
package com.quavaren.wallaby.feature;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/* package */ class FeatureFeatureDeserializerClosure extends TypeToken<ArrayList<String>> {
    public FeatureFeatureDeserializerClosure() {}
}
