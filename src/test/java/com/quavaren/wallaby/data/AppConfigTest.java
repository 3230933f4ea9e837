/*
 * Checks, without a network, how AppConfig.AppConfigRequest turns a config response body into an
 * AppConfig: parse wraps a JSON string in a status-200 NetworkResponse and calls
 * parseNetworkResponse directly. CONFIG holds app settings, two apis and four features. The
 * features cover a container with its colors, a web link with a parent and deep links, an audio
 * player, and a feature type the app does not know. The tests read the resulting settings, apis,
 * features, colors and deep links. They also check features with empty settings, a feature missing
 * required fields, and a features value of the wrong JSON type.
 */
package com.quavaren.wallaby.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.JsonParseException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.quavaren.wallaby.feature.UnknownFeature;
import com.quavaren.wallaby.feature.WebLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/** The config server's JSON, parsed as the app parses it: AppConfigRequest, BenNamingStrategy, FeatureDeserializer. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * The section colors are six hex digits without alpha, and "zzzzzz" is not hex. feature_type
     * 4242 and api_type 999 are values the parser maps to no known type.
     */
    private static final String CONFIG = "{\"settings\": {\"store_url\": \"market://details?id=wava\", \"celsius\": true},"
            + " \"apis\": [{\"api_type\": 1, \"settings\": {\"tracking_id\": \"UA-1\"}}, {\"api_type\": 999, \"settings\": {}}],"
            + " \"features\": ["
            + "  {\"feature_id\": 1, \"name\": \"Home\", \"feature_type\": 1, \"display_type\": 1, \"display_order\": 1,"
            + "   \"detail_display_type\": 1, \"settings\": {\"section_text\": \"112233\", \"section_color\": \"ffeedd\"}},"
            + "  {\"feature_id\": 2, \"name\": \"Website\", \"feature_type\": 7, \"display_type\": 2, \"display_order\": 2,"
            + "   \"detail_display_type\": 1, \"parent_id\": 1, \"deep_links\": [\"site\"],"
            + "   \"settings\": {\"url\": \"http://127.0.0.1:8380/site\", \"section_text\": \"zzzzzz\"}},"
            + "  {\"feature_id\": 3, \"name\": \"Listen\", \"feature_type\": 3, \"display_type\": 2, \"display_order\": 3,"
            + "   \"detail_display_type\": 1, \"settings\": {}},"
            + "  {\"feature_id\": 4, \"name\": \"Future\", \"feature_type\": 4242, \"display_type\": 2, \"display_order\": 4,"
            + "   \"detail_display_type\": 1}"
            + "]}";

    private static Response<AppConfig> parse(String json) {
        // The request is built only to reach its parse step, so the auth values are fixed.
        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo("key", "secret", "installation", "WAVA FM", "1", "wallaby", "1");
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest("http://127.0.0.1:8380/config", authInfo, null, null);
        // Status 200, the body as UTF-8 bytes, not-modified false, zero network time and no
        // headers.
        return request.parseNetworkResponse(new NetworkResponse(200, json.getBytes(StandardCharsets.UTF_8), false, 0,
                Collections.emptyList()));
    }

    @Test
    public void parsesFeaturesApisAndSettings() {
        AppConfig config = parse(CONFIG).result;

        assertTrue(config._settings.celsius);
        assertEquals("market://details?id=wava", config._settings.storeUrl);
        // api_type 999 is left out, so of the two apis only the one of type 1 remains.
        assertEquals("unknown api types are dropped", 1, config._apis.size());

        List<Feature> features = config._features;
        assertEquals(4, features.size());
        Feature home = features.get(0);
        assertTrue(home instanceof ScrollingContainer);
        assertEquals(Feature.DisplayType.HOME_SCREEN, home._displayType);
        // "112233" becomes 0xff112233, the six digits with full alpha added, and "ffeedd" likewise
        // becomes 0xffffeedd.
        assertEquals(0xff112233, (int) home._colors._foreground);
        assertEquals(0xffffeedd, (int) home._colors._background);
        // Home has no deep_links in the JSON, yet its list holds its own feature_id, "1".
        assertEquals(Collections.singletonList("1"), home._deepLinks);

        Feature webLink = features.get(1);
        assertTrue(webLink instanceof WebLink);
        assertEquals(1, webLink._parent);
        assertEquals(Collections.singletonList("site"), webLink._deepLinks);
        assertEquals("http://127.0.0.1:8380/site", Feature.getSettingString(webLink._settings, "url"));
        // "zzzzzz" cannot be read as hex, so the foreground becomes opaque black, 0xff000000.
        assertEquals("a bad colour falls back", 0xff000000, (int) webLink._colors._foreground);
        // parent_id 1 ties the web link to Home, and it is the only feature with that parent.
        assertEquals(Collections.singletonList(webLink), config.getFeaturesWithParent(1));

        assertTrue(features.get(2) instanceof AudioPlayer);
        assertEquals(Collections.singletonList(features.get(2)), config.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER));

        Feature unknown = features.get(3);
        assertTrue(unknown instanceof UnknownFeature);
        // Type 4242 gives an UnknownFeature whose _type is null, and it is still kept in the list
        // at its position.
        assertNull(unknown._type);
    }

    @Test
    public void parsesSocialFeaturesWithoutHandles() {
        AppConfig config = parse("{\"features\": ["
                + " {\"feature_id\": 1, \"name\": \"Facebook\", \"feature_type\": 10, \"display_type\": 2, \"display_order\": 1,"
                + "  \"detail_display_type\": 1, \"settings\": {}},"
                + " {\"feature_id\": 2, \"name\": \"Twitter\", \"feature_type\": 11, \"display_type\": 2, \"display_order\": 2,"
                + "  \"detail_display_type\": 1, \"settings\": {}}]}").result;
        // Empty settings give empty handle lists rather than a failure.
        assertTrue(((FacebookPosts) config._features.get(0))._handles.isEmpty());
        assertTrue(((TwitterPosts) config._features.get(1))._handles.isEmpty());
    }

    @Test
    public void refusesAFeatureWithoutItsRequiredFields() {
        // Volley's dispatcher hands this exception to the request's error listener
        assertThrows(JsonParseException.class, () -> parse("{\"features\": [{\"feature_id\": 1, \"name\": \"No type\"}]}"));
        // A features value that is a number rather than an array does not throw here, but gives an
        // unsuccessful Response.
        assertFalse(parse("{\"features\": 7}").isSuccess());
    }
}
