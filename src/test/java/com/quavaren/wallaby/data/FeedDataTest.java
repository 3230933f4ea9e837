/*
 * Checks feed data as the screens show it: FeedItem date strings, a FeedItem round trip through
 * its JSON, an InstagramItem with a null caption, and Weather's temperatures and icon. utc prints
 * a date in UTC with a fixed pattern, so results do not depend on the machine's zone. dated builds
 * a FeedItem that carries only a date format and the date text.
 */
package com.quavaren.wallaby.data;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** The dates of feed items and the weather's temperature and symbol, as the feed screens show them. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {

    static String utc(FeedItem item) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return item.getDateString(format);
    }

    static FeedItem dated(String format, String date) {
        return new FeedItem("id", "title", null, format, date, null, null, null, null, null);
    }

    @Test
    public void feedItemDatesFallBackToCommonFormatsAndElseShowAsWritten() {
        // 08:30 at an offset of -0500 is 13:30 in UTC.
        assertEquals("2025-01-13 13:30", utc(dated("EEE, dd MMM yyyy HH:mm:ss Z", "Mon, 13 Jan 2025 08:30:00 -0500")));
        assertEquals("RFC 822 when the feed's format fails", "2025-01-13 13:30",
                utc(dated("dd.MM.yyyy", "Mon, 13 Jan 2025 13:30:00 GMT")));
        // Text that no format can read is returned as written.
        assertEquals("next week", utc(dated("dd.MM.yyyy", "next week")));
    }

    @Test
    public void favoriteFeedItemsComeBackFromTheirJson() throws Exception {
        FeedItem item = new FeedItem("news-1", "Title", "http://l", "dd.MM.yyyy", "13.01.2025", "Dana", "Sub",
                "<p>c</p>", null, "http://m.mp4");
        // The item is written to JSON, parsed again and rebuilt, and equals must hold across the
        // whole round trip.
        assertEquals(item, new FeedItem(new JSONObject(item.toJson().toString())));
    }

    @Test
    public void instagramPostWithoutCaptionIsKept() throws Exception {
        InstagramItem item = new InstagramItem(new JSONObject("{'id': '1', 'created_time': '1736775000', 'link': 'http://l',"
                + " 'images': {'standard_resolution': {'url': 'http://i'}}, 'caption': null, 'type': 'image',"
                + " 'user': {'username': 'wavafm', 'profile_picture': 'http://p'}}"));
        // A null caption becomes an empty string, and the post is still built.
        assertEquals("", item._caption);
    }

    @Test
    public void weatherComesInKelvinAndShowsInBothUnitsWithItsSymbol() throws Exception {
        Weather rain = new Weather(new JSONObject("{'id': 1, 'name': 'Baltimore', 'main': {'temp': 279.35},"
                + " 'weather': [{'id': 501, 'icon': '10d', 'description': 'rain'}]}"));
        // 279.35 K is 6.2 °C and 43.16 °F, shown as 6 and 43.
        assertEquals(43, rain.temperature);
        assertEquals(6, rain.celsius);
        assertEquals("\uD83C\uDF27", rain.getIcon(null));

        Weather clear = new Weather(new JSONObject("{'id': 2, 'name': 'Richmond', 'main': {'temp': 253.15},"
                + " 'weather': [{'id': 800, 'icon': '01d', 'description': 'clear sky'}]}"));
        // 253.15 K is exactly -20 °C, which is -4 °F.
        assertEquals(-4, clear.temperature);
        assertEquals(-20, clear.celsius);
        assertEquals("\u2600", clear.getIcon(null));
    }
}
