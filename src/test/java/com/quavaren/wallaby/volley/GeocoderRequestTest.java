/*
 * Feeds geocoding JSON answers straight into GeocoderRequest.createFromJsonObject without any
 * network call, then checks the name and location of the result it builds.
 */
package com.quavaren.wallaby.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The place a geocoding answer names: its city and state, the state alone, or nothing found. */
@RunWith(RobolectricTestRunner.class)
public class GeocoderRequestTest {

    static GeocoderRequest.GeocodeResult geocode(String json) throws Exception {
        // Single quotes are turned into double so the answers can be written inside Java strings.
        return (GeocoderRequest.GeocodeResult) new GeocoderRequest(0, "http://geocoder", null, null, null)
                .createFromJsonObject(new JSONObject(json.replace('\'', '"')));
    }

    static String answer(String components) {
        // Wraps the given address components in an OK answer with one result at a fixed location,
        // so each case varies only the components.
        return "{'status': 'OK', 'results': [{'address_components': [" + components + "],"
                + " 'geometry': {'location': {'lat': 37.54, 'lng': -77.43}}}]}";
    }

    @Test
    public void aPlaceIsNamedByItsCityAndStateElseWhatThereIs() throws Exception {
        GeocoderRequest.GeocodeResult city = geocode(answer(
                "{'long_name': 'Virginia', 'short_name': 'VA', 'types': ['administrative_area_level_1']},"
                        + " {'long_name': 'Richmond', 'short_name': 'Richmond', 'types': ['locality', 'political']}"));
        // The city comes from the locality component and the state from the short name of
        // administrative_area_level_1, joined by a comma.
        assertEquals("Richmond, VA", city._name);
        assertEquals(-77.43, city._location.longitude, 0);

        // With no city and an empty state short name, the state's long name is used on its own.
        assertEquals("Virginia", geocode(answer(
                "{'long_name': 'Virginia', 'short_name': '', 'types': ['administrative_area_level_1']}"))._name);
        // A country alone gives a result whose name is null, while a ZERO_RESULTS answer gives no
        // result at all.
        assertNull(geocode(answer("{'long_name': 'USA', 'short_name': 'US', 'types': ['country']}"))._name);
        assertNull(geocode("{'status': 'ZERO_RESULTS', 'results': []}"));
    }
}
