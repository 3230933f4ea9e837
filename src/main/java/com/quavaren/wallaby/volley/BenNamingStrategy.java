/*
 * Maps a field to a JSON key by snake-casing it and dropping one leading underscore, so
 * _artistName becomes artist_name.
 */
package com.quavaren.wallaby.volley;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class BenNamingStrategy implements FieldNamingStrategy {
    @Override
    public final String translateName(Field f) {
        String name = FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(f);
        return name.startsWith("_") ? name.substring(1) : name;
    }
}
