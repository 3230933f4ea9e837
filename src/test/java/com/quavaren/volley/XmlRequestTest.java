/*
 * Checks how XmlRequest turns network results and failures into what Volley delivers. A truncated
 * feed parses to a ParseError. A NoConnectionError is swapped for a VolleyErrorWithCachedResponse
 * holding the cached feed, parsed, once a cached copy is reachable through the request's queue.
 * Other errors are returned as they came.
 */
package com.quavaren.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A feed that can't be read is an error; without a connection the cached copy of the feed is handed on instead. */
@RunWith(RobolectricTestRunner.class)
public class XmlRequestTest {
    /**
     * A fresh folder per test keeps the disk cache of one test from reaching another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final ValueIdentifier TITLE = new ValueIdentifier("title", null, null, null, false);

    /**
     * Builds the request for one feed address with an anonymous subclass, whose parse step turns
     * the handler's items into a list of titles, one per "item" element.
     */
    static XmlRequest<List<String>> titles() {
        return new XmlRequest<List<String>>("http://feeds/news",
                new GenericXmlItemHandler("item", List.of(TITLE), null), null, null) {
            @Override
            public List<String> createFromXmlHandler(XmlItemHandler handler) {
                List<String> titles = new ArrayList<>();
                // Items are read by index up to handler.size(), so a feed without items gives an
                // empty list.
                for (int i = 0; i < handler.size(); i++) {
                    titles.add(handler.getValueForIndex(i, TITLE));
                }
                return titles;
            }
        };
    }

    @Test
    public void aMalformedFeedIsAParseError() {
        // The document stops inside a title element with no closing tags, so the XML parser cannot
        // finish it.
        byte[] cut = "<rss><item><title>Crash on the Beltway".getBytes(StandardCharsets.UTF_8);
        // parseNetworkResponse reports the failure in the Response's error rather than throwing.
        VolleyError error = titles().parseNetworkResponse(new NetworkResponse(cut)).error;
        assertTrue(error instanceof ParseError);
    }

    @Test
    public void withoutAConnectionTheCachedFeedIsHandedOn() {
        XmlRequest<List<String>> request = titles();
        NoConnectionError offline = new NoConnectionError();
        // Without a request queue there is no cache to look in, so the very same error object must
        // come back.
        assertSame("nothing cached", offline, request.parseNetworkError(offline));

        DiskBasedCache cache = new DiskBasedCache(folder.getRoot());
        // The cache is initialized before put so that it works on its folder.
        cache.initialize();
        Cache.Entry entry = new Cache.Entry();
        entry.data = "<rss><item><title>A</title></item><item><title>B</title></item></rss>".getBytes(StandardCharsets.UTF_8);
        entry.responseHeaders = Collections.emptyMap();
        // The entry is stored under the request's own cache key, so the lookup done while handling
        // the error finds it.
        cache.put(request.getCacheKey(), entry);
        // The queue only gives the request access to the cache. No request is ever sent over this
        // network.
        request.setRequestQueue(new RequestQueue(cache, new BasicNetwork(new HurlStack())));

        VolleyError withCache = request.parseNetworkError(offline);
        // The cached bytes are parsed with the same handler as a live response, giving titles A
        // and B in document order.
        assertEquals(List.of("A", "B"), ((VolleyErrorWithCachedResponse) withCache).response);
        // The connection error is kept as the cause, so a caller can still tell that the network
        // failed.
        assertSame(offline, withCache.getCause());
        ServerError serverError = new ServerError(new NetworkResponse(500, new byte[0], false, 0, Collections.emptyList()));
        // A server that answered, even with status 500, is not replaced by the cached copy.
        assertFalse("a server's answer is not replaced", request.parseNetworkError(serverError) instanceof VolleyErrorWithCachedResponse);
    }
}
