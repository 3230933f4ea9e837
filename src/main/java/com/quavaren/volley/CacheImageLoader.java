/*
 * Replaces the image request that the Volley ImageLoader builds so that a failed fetch can still
 * show an image. Successes and other errors go through ImageLoader's usual callbacks for the cache
 * key. On a connection failure or a timeout, the request looks up its own disk cache entry,
 * decodes it and delivers it as a success.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;

/**
 * An ImageLoader that, when an image can't be fetched (no connection, timeout), falls back to the copy of the image
 * still held in the request queue's disk cache, even if that copy has expired.
 */
public class CacheImageLoader extends ImageLoader {

    private static final String TAG = "CacheImageLoader";

    public final RequestQueue _requestQueue;

    public CacheImageLoader(RequestQueue queue, ImageCache imageCache) {
        super(queue, imageCache);
        _requestQueue = queue;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
                                               ImageView.ScaleType scaleType, final String cacheKey) {
        // RGB_565 uses two bytes per pixel and drops alpha, which halves memory compared with
        // ARGB_8888.
        return new ImageRequest(requestUrl, response -> onGetImageSuccess(cacheKey, response),
                maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, error -> onGetImageError(cacheKey, error)) {

            @Override
            public void deliverError(VolleyError error) {
                if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                    // Looked up by the request's own cache key, the key the network response was
                    // stored under.
                    Cache.Entry entry = _requestQueue.getCache().get(getCacheKey());
                    if (entry != null && entry.data != null) {
                        // The stored bytes go through the normal parse path, so maxWidth,
                        // maxHeight and scaleType still apply to the decoded bitmap.
                        Response<Bitmap> cached = parseNetworkResponse(
                                new NetworkResponse(200, entry.data, false, 0, entry.allResponseHeaders));
                        if (cached.isSuccess() && cached.result != null) {
                            Log.d(TAG, "Using cached image for " + getUrl());
                            // Delivered as a success, so ImageLoader keeps and shows it like a
                            // fresh download; nothing tells the caller that the image is old.
                            deliverResponse(cached.result);
                            return;
                        }
                    }
                }
                // Other errors, or a missing or undecodable cached copy, reach onGetImageError as
                // usual.
                super.deliverError(error);
            }
        };
    }
}
