/*
 * Builds feed features from JSON with Feature.FeatureDeserializer, runs each feature's XmlRequest
 * handler over an XML string and checks the parsed items; no request goes over the network.
 * feature wraps a settings object in a fixed feature record with the given feature_type. parse
 * streams the XML through a SAX parser into the request's _handler and then has the request build
 * its result from that same handler. The tests cover sports scores, weekly and on-air schedules,
 * location lists sorted by distance, RSS items with a limit and a cache, and image or HTML panels.
 * Each test reads the item and tag names from its settings, so changing a settings key changes
 * what the parser picks up.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.wallaby.data.TimeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** How the feed features read their feeds: the item tags their settings name, and the rules built on them. */
@RunWith(RobolectricTestRunner.class)
public class FeedParsingTest {

    @SuppressWarnings("unchecked")
    static <T extends Feature> T feature(int type, String settings) {
        // Every single quote in the settings becomes a double quote, so no setting value written
        // here can hold an apostrophe.
        return (T) new Feature.FeatureDeserializer().deserialize(JsonParser.parseString("{\"feature_id\": 90, "
                + "\"name\": \"Feed\", \"feature_type\": " + type + ", \"display_type\": 2, \"display_order\": 1, "
                + "\"detail_display_type\": 1, \"settings\": " + settings.replace('\'', '"') + "}"), Feature.class, null);
    }

    static <T> T parse(XmlRequest<T> request, String xml) throws Exception {
        // createFromXmlHandler must be given the same handler the parser filled, because the
        // parsed items live in that handler.
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), request._handler);
        return request.createFromXmlHandler(request._handler);
    }

    @Test
    public void sportsTickerTellsTeamsByAttributeAndReadsStatusDateAndSport() throws Exception {
        // A node_name of '#itemnode#' reads an attribute of the item element itself.
        // match_attr_name and match_attr_value pick the team element whose side attribute matches.
        // The sport is upper-cased and then looked up in sport_name_map, so 'nfl' becomes
        // "Football", while 'xfl', which has no entry, stays "XFL".
        SportsTicker ticker = feature(8, "{'feed': 'http://feeds/scores', 'item_name': 'game',"
                + " 'sport': {'node_name': '#itemnode#', 'attr_name': 'league'}, 'sport_name_map': {'NFL': 'Football'},"
                + " 'home_name': {'node_name': 'team', 'match_attr_name': 'side', 'match_attr_value': 'home', 'attr_name': 'name'},"
                + " 'home_score': {'node_name': 'team', 'match_attr_name': 'side', 'match_attr_value': 'home', 'attr_name': 'score'},"
                + " 'away_name': {'node_name': 'team', 'match_attr_name': 'side', 'match_attr_value': 'away', 'attr_name': 'name'},"
                + " 'away_score': {'node_name': 'team', 'match_attr_name': 'side', 'match_attr_value': 'away', 'attr_name': 'score'},"
                + " 'home_alias': {'node_name': 'alias'}, 'away_alias': {'node_name': 'none'},"
                + " 'game_status': {'node_name': 'status'}, 'status_match_final': 'Final', 'status_match_pregame': 'Pregame',"
                + " 'game_time': {'node_name': '#itemnode#', 'attr_name': 'time'},"
                + " 'game_date': {'node_name': '#itemnode#', 'attr_name': 'date', 'format_in': 'yyyy-MM-dd', 'format_out': 'MMM d'}}");
        List<SportsScore> scores = parse((XmlRequest<List<SportsScore>>) ticker.getFeedRequest(null, null),
                "<scores><game league='nfl' date='2025-01-12' time='4:25 PM'><status>Final/OT</status>"
                        + "<team side='away' name='Dallas' score='20'/><team side='home' name='Washington' score='23'/>"
                        + "<alias>was</alias><alias>second</alias></game>"
                        + "<game league='xfl' date='soon' time='1:00 PM'><status>Pregame Show</status></game>"
                        + "<game league='nfl' date='2025-01-19'><status>Pregame</status></game></scores>");

        SportsScore final1 = scores.get(0);
        assertEquals("Football", final1._sportName);
        // Team names come out upper-cased: 'Washington' becomes "WASHINGTON".
        assertEquals("WASHINGTON", final1._homeTeamName);
        assertEquals("23", final1._homeTeamScore);
        assertEquals("DALLAS", final1._awayTeamName);
        // Only the first alias element counts ('was' becomes "WAS"). away_alias names a tag the
        // game lacks, which gives an empty string.
        assertEquals("WAS", final1._homeTeamAlias);
        assertEquals("", final1._awayTeamAlias);
        // The date 2025-01-12 is read with yyyy-MM-dd and written with MMM d as "Jan 12". The
        // status 'Final/OT' counts as final even though it is not exactly 'Final'.
        assertEquals("Jan 12", final1._gameDate);
        assertTrue(final1._isFinal && !final1._isPregame);

        assertEquals("XFL", scores.get(1)._sportName);
        // A date that format_in cannot read ('soon') is kept as written. 'Pregame Show' counts as
        // neither final nor pregame, while the third game's plain 'Pregame' counts as pregame.
        assertEquals("soon", scores.get(1)._gameDate);
        assertFalse(scores.get(1)._isFinal || scores.get(1)._isPregame);
        assertTrue(scores.get(2)._isPregame);
    }

    @Test
    public void sportsTickerWithoutTheOptionalTagsReadsTheOthers() throws Exception {
        // Only the item tag and the team name tags are set; the names are still read, and the
        // missing date comes out empty.
        SportsTicker ticker = feature(8, "{'feed': 'http://feeds/scores', 'item_name': 'game',"
                + " 'home_name': {'node_name': 'home'}, 'away_name': {'node_name': 'away'}}");
        SportsScore score = parse((XmlRequest<List<SportsScore>>) ticker.getFeedRequest(null, null),
                "<scores><game><home>Washington</home><away>Dallas</away></game></scores>").get(0);
        assertEquals("WASHINGTON", score._homeTeamName);
        assertEquals("DALLAS", score._awayTeamName);
        assertEquals("", score._gameDate);
    }

    /**
     * Left without its closing brace, so each test appends its own time_format and limits and then
     * closes the object.
     */
    static final String SCHEDULE = "{'feed': 'http://feeds/schedule', 'item_name': 'show', 'show_days': true,"
            + " 'id': {'node_name': '#itemnode#', 'attr_name': 'id'}, 'title': {'node_name': 'title'},"
            + " 'subtitle': {'node_name': 'host'}, 'start_time': {'node_name': 'start', 'format_in': 'HH:mm'},"
            + " 'stop_time': {'node_name': 'end', 'format_in': 'HH:mm'}";

    @Test
    public void timeFeedPlacesShowsOnTheirWeekdayAndFillsMissingStops() throws Exception {
        // time_format adds a day tag read with the pattern EEEE, which places each show on its
        // weekday.
        TimeFeed feed = feature(9, SCHEDULE + ", 'time_format': {'day_code': 2, 'day_tag': {'node_name': 'day', 'format_in': 'EEEE'}}}");
        List<TimeItem> shows = parse((XmlRequest<List<TimeItem>>) feed.getFeedRequest(null, null), "<schedule>"
                + "<show id='late'><day>Monday</day><start>22:00</start><end>02:00</end><title>Late</title></show>"
                + "<show id='early'><day>Monday</day><start>06:00</start><title>Early</title></show>"
                + "<show id='noon'><day>Monday</day><start>10:00</start><end>12:00</end><title>Noon</title></show>"
                + "<show id='bad-time'><day>Monday</day><start>noon</start><title>Bad</title></show>"
                + "<show id='bad-day'><day>Funday</day><start>09:00</start><title>Bad</title></show></schedule>");

        // Of five shows, 'noon' fails HH:mm and 'Funday' fails EEEE, so both are dropped. The rest
        // sort by start: Early at 06:00, Noon at 10:00, Late at 22:00. Early has no end and takes
        // Noon's start as its stop. Late runs from 22:00 to 02:00, and its stop lands on the next
        // day, four hours after its start.
        assertEquals(3, shows.size());
        Calendar start = Calendar.getInstance();
        start.setTime(shows.get(0)._startTime);
        assertEquals("Early", shows.get(0)._title);
        assertEquals(Calendar.MONDAY, start.get(Calendar.DAY_OF_WEEK));
        assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(shows.get(1)._startTime, shows.get(0)._stopTime);
        assertEquals(4 * 3600000L, shows.get(2)._stopTime.getTime() - shows.get(2)._startTime.getTime());
    }

    @Test
    public void timeFeedKeepsTheLimitsAroundTheShowOnAir() throws Exception {
        TimeFeed feed = feature(9, SCHEDULE + ", 'limit_before': 1, 'limit_after': 1, 'time_format': {'time_code': 1}}");
        // Starts are written as epoch seconds, so hours are added as multiples of 3600.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder xml = new StringBuilder("<schedule>");
        for (int hours : new int[]{-3, -2, -1, 1, 2}) {
            xml.append("<show id='h").append(hours).append("'><start>").append(now + hours * 3600).append("</start></show>");
        }
        List<TimeItem> shows = parse((XmlRequest<List<TimeItem>>) feed.getFeedRequest(null, null), xml + "</schedule>");

        // Shows start 3, 2 and 1 hours ago and 1 and 2 hours ahead. The one that started an hour
        // ago is on air. With one show kept on each side, h-2, h-1 and h1 remain.
        assertEquals(List.of("h-2", "h-1", "h1"), shows.stream().map(show -> show._id).toList());
    }

    static final String STORES = "{'feed': 'http://feeds/stores?lat=LAT&lng=LNG', 'placeholder_location_lat': 'LAT',"
            + " 'placeholder_location_lng': 'LNG', 'item_name': 'store', 'name': {'node_name': 'name'},"
            + " 'lat_point': {'node_name': 'lat'}, 'long_point': {'node_name': 'lng'}, 'link': {'node_name': 'url'}}";

    @Test
    public void locationDirectoryAsksAroundAPlaceAndSortsByDistance() throws Exception {
        LocationDirectory directory = feature(28, STORES);
        // With no place given there is nothing to fill the LAT and LNG placeholders, and no
        // request is built.
        assertNull("no place, no request", directory.getRequest(null, null));
        XmlRequest<List<LocationItem>> request =
                (XmlRequest<List<LocationItem>>) directory.getRequest(new LatLng(38.9, -77.0), null, null);
        // The placeholders are replaced by the coordinates' decimal text.
        assertEquals("http://feeds/stores?lat=38.9&lng=-77.0", request.getUrl());

        List<LocationItem> stores = parse(request, "<stores>"
                + "<store><name>Far</name><lat>39.29</lat><lng>-76.61</lng><url>far.example</url></store>"
                + "<store><name>Lost</name><lat>unknown</lat><lng>-77.0</lng></store>"
                + "<store><name>Near</name><lat>38.91</lat><lng>-77.0</lng><url>https://near</url></store></stores>");

        // 'Lost' is dropped because its latitude does not parse. Near lies 0.01 degrees of
        // latitude from the asked place, about 1112 metres (0.01 × about 111.2 km), so it sorts
        // before Far.
        assertEquals(List.of("Near", "Far"), stores.stream().map(store -> store._name).toList());
        assertEquals(1112, stores.get(0)._distance, 10);
        assertEquals("https://near", stores.get(0)._link);
        assertEquals("http://far.example", stores.get(1)._link);
    }

    @Test
    public void rssFeedKeepsTheLimitAndCachesTheList() throws Exception {
        RssFeed news = feature(5, "{'feed': 'http://feeds/news', 'item_name': 'item', 'limit': 2,"
                + " 'id': {'node_name': 'guid'}, 'title': {'node_name': 'title'}, 'link': {'node_name': 'link'},"
                + " 'date': {'node_name': 'pubDate', 'format_in': 'dd.MM.yyyy'},"
                + " 'media': {'node_name': 'enclosure', 'attr_name': 'url', 'match_attr_name': 'type', 'match_attr_value': 'video/mp4'}}");
        // The settings limit of 2 keeps two of the three items. media takes the url attribute only
        // from an enclosure whose type is video/mp4, so the audio enclosure is passed over.
        List<FeedItem> items = parse((XmlRequest<List<FeedItem>>) news.getFeedRequest(2, null, null), "<rss><channel>"
                + "<item><guid>a</guid><title>A</title><link>http://news/a b</link><pubDate>13.01.2025</pubDate>"
                + "<enclosure type='audio/mpeg' url='http://a.mp3'/><enclosure type='video/mp4' url='http://a.mp4'/></item>"
                + "<item><guid>b</guid><title>B</title></item><item><guid>c</guid><title>C</title></item></channel></rss>");

        assertEquals(2, items.size());
        // The space in the link is encoded as %20, and pubDate is read with the dd.MM.yyyy
        // pattern.
        assertEquals("http://news/a%20b", items.get(0)._link);
        assertEquals("http://a.mp4", items.get(0)._mediaLink);
        Calendar date = Calendar.getInstance();
        date.setTime(items.get(0)._date);
        assertEquals(List.of(2025, Calendar.JANUARY, 13),
                List.of(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)));
        // An item with no matching enclosure gets an empty media link rather than null.
        assertEquals("", items.get(1)._mediaLink);
        // getCachedList returns the very list that parsing produced, so the parsed result is kept
        // on the feature.
        assertSame(items, news.getCachedList(true));
    }

    @Test
    public void xmlFeedMakesImagePanelsOrStyledHtmlPanels() throws Exception {
        // The second event's out tag equals redirect_yes_value, which sets _openExternal on its
        // panel only.
        String events = "<events><event><image>http://img/1.jpg</image><url>http://events/1</url><out>no</out></event>"
                + "<event><image>http://img/2.jpg</image><url>http://events/2</url><out>yes</out></event></events>";
        XmlFeed images = feature(6, "{'feed': 'http://feeds/events', 'item_name': 'event', 'content': {'node_name': 'image'},"
                + " 'link': {'node_name': 'url'}, 'redirect': {'node_name': 'out'}, 'redirect_yes_value': 'yes'}");
        List<FeedPanel> panels = parse((XmlRequest<List<FeedPanel>>) images.getFeedRequest(null, null), events);
        assertEquals("http://img/2.jpg", panels.get(1)._imageUrl);
        assertEquals("http://events/2", panels.get(1)._linkUrl);
        assertFalse(panels.get(0)._openExternal);
        assertTrue(panels.get(1)._openExternal);

        // With html set on content, the url element's text goes into a styled page instead of an
        // image panel. apply_style takes the colour from section_text, and the text sits in a
        // paragraph element.
        XmlFeed html = feature(6, "{'feed': 'http://feeds/events', 'item_name': 'event', 'apply_style': true,"
                + " 'section_text': '112233', 'content': {'node_name': 'url', 'html': true}}");
        String page = parse((XmlRequest<List<FeedPanel>>) html.getFeedRequest(null, null), events).get(0)._webContent;
        assertTrue(page.contains("color:#112233") && page.contains("<p>http://events/1</p>"));
    }
}
