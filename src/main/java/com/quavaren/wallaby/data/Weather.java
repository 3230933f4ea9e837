package com.quavaren.wallaby.data;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("JavaDoc")
public class Weather {
    public static transient SparseArray<String> _weatherIdMap = null;
    public static final Object WEATHER_MAP_LOCK = new Object();

    public Weather(JSONObject json) throws JSONException {
        json.getLong("id");
        city = json.getString("name");
        JSONObject weatherJson = json.getJSONArray("weather").getJSONObject(0);
        weatherId = weatherJson.getInt("id");
        icon = weatherJson.getString("icon");
        description = weatherJson.getString("description");
        // Temperature arrives in Kelvin
        float temp = (float)json.getJSONObject("main").getDouble("temp");
        temperature = Math.round(9f * temp / 5f - 459.67f);
        celsius = Math.round(temp - 273.15f);
    }

    public final String city;
    public final int temperature;
    public final int celsius;
    public final String description;
    public final String icon;
    public final int weatherId;
}
