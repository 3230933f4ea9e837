/*
 * Gson deserializer that also reports the class it should be registered for.
 */
package com.quavaren.wallaby.volley;

import com.google.gson.JsonDeserializer;

public interface GsonCustomDeserializer<T> extends JsonDeserializer<T> {
    Class getType();
}
