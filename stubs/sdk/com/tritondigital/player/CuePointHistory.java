// Stand-in for the Triton Digital SDK's CuePointHistory (not served by any registry): fetches a mount's recent cue points from the
// now-playing history service (<host>/public/nowplaying) and hands them to the listener on the main thread as Bundles.
package com.tritondigital.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Each request cancels the one under way, fetches the XML on one shared background thread and
 * posts the parsed cue points to the listener on the main thread, or null on any failure; a
 * cancelled request never reports.
 */
public class CuePointHistory {
    private static final String TAG = "CuePointHistory";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * In Triton's SDK the listener has onCuePointHistoryReceived and onCuePointHistoryFailed, the
     * latter with an error code; this stub has a single callback that gets null on failure.
     */
    public interface CuePointHistoryListener {
        /** The cue points, newest first, or null when the request failed. */
        void setTritonItems(List<Bundle> cuePoints);
    }

    /** Service host, e.g. https://np.tritondigital.com */
    public String a;
    /** Cue point types to fetch, e.g. "track" */
    public final ArrayList<String> b = new ArrayList<>();
    /** Mount name */
    public String c;
    /** Maximum number of cue points */
    public int d;
    /** The request under way, if any */
    public Future<?> j;

    public CuePointHistoryListener _listener;

    public void setListener(CuePointHistoryListener listener) {
        _listener = listener;
    }

    public void request() {
        if (j != null) {
            j.cancel(true);
        }
        Uri.Builder builder = Uri.parse(a).buildUpon()
                .appendEncodedPath("public/nowplaying")
                .appendQueryParameter("mountName", c)
                .appendQueryParameter("numberToFetch", String.valueOf(d));
        for (String type : b) {
            builder.appendQueryParameter("eventType", type);
        }
        final String url = builder.build().toString();
        Log.d(TAG, "request " + url);

        FutureTask<List<Bundle>> task = new FutureTask<List<Bundle>>(() -> fetch(url)) {
            @Override
            protected void done() {
                if (isCancelled()) {
                    return;
                }
                List<Bundle> cuePoints;
                try {
                    cuePoints = get();
                } catch (Exception e) {
                    Log.w(TAG, "request failed", e);
                    cuePoints = null;
                }
                final List<Bundle> result = cuePoints;
                MAIN.post(() -> {
                    if (isCancelled()) {
                        return;
                    }
                    if (j == this) {
                        j = null;
                    }
                    if (_listener != null) {
                        _listener.setTritonItems(result);
                    }
                });
            }
        };
        j = task;
        EXECUTOR.execute(task);
    }

    // <nowplaying-info-list><nowplaying-info type="track"><property name="cue_title">...</property>...</nowplaying-info>...
    private static List<Bundle> fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + code);
            }
            List<Bundle> cuePoints = new ArrayList<>();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                Bundle cuePoint = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("nowplaying-info".equals(parser.getName())) {
                            cuePoint = new Bundle();
                            cuePoint.putString("cue_type", parser.getAttributeValue(null, "type"));
                        } else if ("property".equals(parser.getName()) && cuePoint != null) {
                            String name = parser.getAttributeValue(null, "name");
                            String value = parser.nextText().trim();
                            if ("cue_time_start".equals(name)) {
                                cuePoint.putLong(name, Long.parseLong(value));
                            } else {
                                cuePoint.putString(name, value);
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "nowplaying-info".equals(parser.getName()) && cuePoint != null) {
                        cuePoints.add(cuePoint);
                        cuePoint = null;
                    }
                }
            }
            return cuePoints;
        } finally {
            connection.disconnect();
        }
    }
}
