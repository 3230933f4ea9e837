/*
 * Parses a current-weather JSON response: the city, the first condition entry and the temperature.
 * The temperature arrives in Kelvin and is stored as rounded Fahrenheit and Celsius. getIcon turns
 * the condition id into a weather symbol using a static map that is built on first use under a
 * shared lock.
 */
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
        // Only the first entry of the "weather" array is used.
        JSONObject weatherJson = json.getJSONArray("weather").getJSONObject(0);
        weatherId = weatherJson.getInt("id");
        icon = weatherJson.getString("icon");
        description = weatherJson.getString("description");
        // Temperature arrives in Kelvin
        float temp = (float)json.getJSONObject("main").getDouble("temp");
        // Worked example: 293.15 K gives 9 × 293.15 / 5 − 459.67 = 68 °F, and 293.15 − 273.15 = 20
        // °C.
        temperature = Math.round(9f * temp / 5f - 459.67f);
        celsius = Math.round(temp - 273.15f);
    }

    public final String city;
    public final int temperature;
    public final int celsius;
    public final String description;
    public final String icon;
    public final int weatherId;

    /** A symbol for the weather condition (the OpenWeatherMap condition id) */
    public String getIcon(android.content.Context context) {
        // The map is static and shared by all instances. The lock makes sure it is built only once
        // and fully filled before any thread reads it.
        synchronized (WEATHER_MAP_LOCK) {
            if (_weatherIdMap == null) {
                SparseArray<String> map = new SparseArray<>();
                map.put(2, "\u26C8");   // 2xx thunderstorm
                map.put(3, "\uD83C\uDF26"); // 3xx drizzle
                map.put(5, "\uD83C\uDF27"); // 5xx rain
                map.put(6, "\u2744");   // 6xx snow
                map.put(7, "\uD83C\uDF2B"); // 7xx mist, fog, haze
                map.put(800, "\u2600"); // clear
                map.put(801, "\uD83C\uDF24"); // few clouds
                map.put(802, "\u26C5"); // scattered clouds
                map.put(8, "\u2601");   // 803, 804 broken, overcast
                _weatherIdMap = map;
            }
            String icon = _weatherIdMap.get(weatherId);
            // The exact id is tried first, which only matches 800, 801 or 802; otherwise the
            // hundreds group is used. For example, 501 falls back to group 5 (rain), 803 to group
            // 8, and an id such as 900 finds no group and returns "".
            return icon != null ? icon : _weatherIdMap.get(weatherId / 100, "");
        }
    }
}

