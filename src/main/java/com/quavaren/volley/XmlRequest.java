/*
 * Fetches an XML feed by GET and turns it into a result with a SAX pass. parseNetworkResponse runs
 * the shared item handler over the bytes and asks the subclass for the result, and
 * parseNetworkError reuses that same parse on the cached body when the network can't be reached.
 * The queue reference that setRequestQueue captures when the request is queued gives
 * parseNetworkError its access to the cache; deliverResponse then hands successes to the listener.
 */
package com.quavaren.volley;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.xml.XmlItemHandler;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * A GET request for an XML feed: the response is parsed with the given item handler and subclasses build their
 * result from it with {@link #createFromXmlHandler(XmlItemHandler)}. Without a connection (or on a timeout) the
 * cached copy of the feed is parsed and delivered inside a {@link VolleyErrorWithCachedResponse}.
 */
public abstract class XmlRequest<T> extends Request<T> {

    private static final String TAG = "XmlRequest";

    /**
     * Carries parse state between the SAX callbacks and createFromXmlHandler; it may be shared
     * between requests, hence the lock in parseNetworkResponse.
     */
    public final XmlItemHandler _handler;
    public final Response.Listener<T> _listener;
    public RequestQueue _requestQueue;

    public XmlRequest(String url, XmlItemHandler handler, Response.Listener<T> listener,
                      Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        _handler = handler;
        _listener = listener;
    }

    public abstract T createFromXmlHandler(XmlItemHandler handler);

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Holding the handler's lock across both the parse and createFromXmlHandler stops two
        // requests on one handler from interleaving their callbacks and building a result from a
        // mix of two feeds.
        synchronized (_handler) {
            try {
                InputSource source = new InputSource(new ByteArrayInputStream(response.data));
                // charset of the Content-Type header if any, else the XML declaration decides
                String charset = HttpHeaderParser.parseCharset(response.headers, null);
                if (charset != null) {
                    source.setEncoding(charset);
                }
                // A new factory and reader for each parse, so readers are never shared between
                // threads.
                XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                try {
                    // Turned off so that entities declared in the feed's DOCTYPE that point at
                    // outside files or URLs are not loaded.
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // not every parser knows these features
                }
                reader.setContentHandler(_handler);
                reader.parse(source);
                // Cache lifetime comes from this response's headers: with max-age=300, the feed is
                // served from the cache for five minutes.
                return Response.success(createFromXmlHandler(_handler), HttpHeaderParser.parseCacheHeaders(response));
            } catch (SAXException | IOException | ParserConfigurationException | RuntimeException e) {
                Log.w(TAG, "Unable to parse " + getUrl() + ": " + e.getMessage());
                return Response.error(new ParseError(e));
            }
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        // Only a lost connection or a timeout falls back; a server error such as 500 passes
        // through unchanged, as does any error from a request that was never queued.
        if ((error instanceof NoConnectionError || error instanceof TimeoutError) && _requestQueue != null) {
            // Stale entries count, because expiry is not checked.
            Cache.Entry entry = _requestQueue.getCache().get(getCacheKey());
            if (entry != null && entry.data != null) {
                // A status 200 response built from the stored bytes and headers, so the cached
                // body parses exactly like a live one.
                Response<T> cached = parseNetworkResponse(
                        new NetworkResponse(200, entry.data, false, 0, entry.allResponseHeaders));
                if (cached.isSuccess() && cached.result != null) {
                    // An error listener can test for this type and take the parsed cached feed
                    // from its response field; if the cached copy fails to parse, the original
                    // error goes through instead.
                    return new VolleyErrorWithCachedResponse(error, cached.result);
                }
            }
        }
        return error;
    }

    @Override
    protected void deliverResponse(T response) {
        // With no listener, the result is dropped.
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }
}
