/*
 * A Volley request that sends an optional UTF-8 XML body and parses the XML reply with a SAX
 * handler supplied by the caller. parseNetworkResponse runs that handler over the decoded reply
 * and returns the same handler object as the result, which deliverResponse passes to the listener.
 * Any decoding or parsing failure becomes a ParseError and goes to the error listener. The caller
 * reads the parsed values from the handler it supplied.
 */
package com.quavaren.registration;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class TritonXmlRequest extends Request {

    static {
        // Builds the content type once at class load; Locale.US keeps the formatting independent
        // of the device locale.
        Locale locale = Locale.US;
        PROTOCOL_CONTENT_TYPE = String.format(
                locale, "application/xml; charset=%s", "utf-8");
    }

    public static final String PROTOCOL_CONTENT_TYPE;

    public final DefaultHandler _handler;
    public final Response.Listener<DefaultHandler> _listener;
    /**
     * Null means the request sends no body.
     */
    public final String _requestBody;

    public TritonXmlRequest(int method, String url, String requestBody, DefaultHandler handler, Response.Listener<DefaultHandler> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    public final void deliverResponse(Object response) {
        _listener.onResponse((DefaultHandler) response);
    }

    @Override
    public final byte[] getBody() throws AuthFailureError {
        try {
            // Encodes as UTF-8 to match the charset declared in PROTOCOL_CONTENT_TYPE.
            return _requestBody == null ? null : _requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            return null;
        }
    }

    @Override
    public final String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public final Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
        DefaultHandler handler = _handler;
        try {
            // Decodes with the charset from the response headers, falling back to ISO-8859-1 when
            // none is given.
            String xmlString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            try {
                // Turns off external entities so the parser neither fetches nor expands outside
                // resources named in the reply.
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXNotRecognizedException | SAXNotSupportedException e) {
                // Not every parser knows these features
            }
            // Parsing fills the handler in place, and the handler is returned as the success value
            // along with cache headers from the response.
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(xmlString)));
            return Response.success(
                    handler, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Each failure type is wrapped in ParseError so Volley reports it to the error
            // listener instead of throwing.
            return Response.error(new ParseError(e));
        } catch (SAXException e) {
            return Response.error(new ParseError(e));
        } catch (ParserConfigurationException e) {
            return Response.error(new ParseError(e));
        } catch (IOException e) {
            return Response.error(new ParseError(e));
        }
    }
}
