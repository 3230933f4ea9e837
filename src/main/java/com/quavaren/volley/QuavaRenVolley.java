/*
 * Sets up the app's Volley networking. newOkHttpRequestQueue joins a disk cache and an
 * OkHttp-backed network into a running RequestQueue. getSharedImageCache lazily creates the single
 * in-memory bitmap cache that the image loaders share. OkHttpStack turns each Volley request into
 * an OkHttp call, applying the request's current timeout, merging headers and mapping each Volley
 * method onto OkHttp's builder, then turns the reply back into Volley's HttpResponse.
 */
package com.quavaren.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * Builds the Volley request queues of the app (OkHttp transport, disk cache) and holds the image cache they share.
 */
public final class QuavaRenVolley {

    /**
     * 10 MiB, i.e. 10485760 bytes: the size limit given to DiskBasedCache.
     */
    public static final int DISK_CACHE_BYTES = 10 * 1024 * 1024;

    /**
     * Written only by getSharedImageCache, under the class lock.
     */
    static ImageLoader.ImageCache __sharedImageCache;

    private QuavaRenVolley() {
    }

    /** The in-memory image cache (an {@link LruBitmapCache}) shared by every image loader of the app. */
    public static synchronized ImageLoader.ImageCache getSharedImageCache() {
        // Synchronized, so two threads racing here still create a single cache.
        if (__sharedImageCache == null) {
            __sharedImageCache = new LruBitmapCache();
        }
        return __sharedImageCache;
    }

    /**
     * A started request queue that sends through OkHttp (the given client, or a new one if null) and caches
     * responses in the "volley" folder of the cache directory.
     */
    public static RequestQueue newOkHttpRequestQueue(Context context, OkHttpClient client) {
        File cacheDir = new File(context.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir, DISK_CACHE_BYTES),
                new BasicNetwork(new OkHttpStack(client != null ? client : new OkHttpClient())));
        // Started before it is returned, so requests the caller adds are dispatched at once;
        // stopping it is up to the caller.
        queue.start();
        return queue;
    }

    /** A Volley HTTP stack doing its work with OkHttp. */
    public static class OkHttpStack extends BaseHttpStack {

        /**
         * Base client; each request derives its own copy from it.
         */
        public final OkHttpClient _client;

        public OkHttpStack(OkHttpClient client) {
            _client = client;
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            int timeoutMs = request.getTimeoutMs();
            // newBuilder shares the base client's connection pool and dispatcher, so a per-request
            // client only adds the timeout settings. The timeout is read on each attempt because
            // Volley's retry policy can raise it between retries.
            OkHttpClient client = _client.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();

            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
            // Request headers go in first, then Volley's additional headers, such as cache
            // validators, overwrite any with the same name; header() also replaces, so each name
            // is sent once.
            Map<String, String> headers = new HashMap<>(request.getHeaders());
            headers.putAll(additionalHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }

            byte[] body = request.getBody();
            // A null body stays null, so methods that may go without a body send none.
            RequestBody requestBody = body == null ? null
                    : RequestBody.create(body, MediaType.parse(request.getBodyContentType()));
            switch (request.getMethod()) {
                // Legacy method: POST when there is a body, otherwise the builder's default, GET.
                case Request.Method.DEPRECATED_GET_OR_POST:
                    if (requestBody != null) {
                        builder.post(requestBody);
                    }
                    break;
                case Request.Method.GET:
                    builder.get();
                    break;
                case Request.Method.DELETE:
                    builder.delete(requestBody);
                    break;
                case Request.Method.POST:
                    // OkHttp rejects POST, PUT and PATCH without a body, so these get an empty
                    // one.
                    builder.post(emptyIfNull(requestBody));
                    break;
                case Request.Method.PUT:
                    builder.put(emptyIfNull(requestBody));
                    break;
                case Request.Method.HEAD:
                    builder.head();
                    break;
                case Request.Method.PATCH:
                    builder.patch(emptyIfNull(requestBody));
                    break;
                default:
                    // The remaining methods: OPTIONS is sent as OPTIONS and anything else as
                    // TRACE.
                    builder.method(request.getMethod() == Request.Method.OPTIONS ? "OPTIONS" : "TRACE", requestBody);
                    break;
            }

            // Blocking call on Volley's network thread; an IOException propagates to BasicNetwork,
            // which turns it into a Volley error.
            okhttp3.Response response = client.newCall(builder.build()).execute();
            List<Header> responseHeaders = new ArrayList<>(response.headers().size());
            // Copied by index, so repeated names such as Set-Cookie keep every value, in order.
            for (int i = 0; i < response.headers().size(); i++) {
                responseHeaders.add(new Header(response.headers().name(i), response.headers().value(i)));
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                // No body, so Volley sees a response without content.
                return new HttpResponse(response.code(), responseHeaders);
            }
            // OkHttp reports contentLength as -1 when the length is unknown; the stream is handed
            // over open for BasicNetwork to read.
            return new HttpResponse(response.code(), responseHeaders, (int) responseBody.contentLength(),
                    responseBody.byteStream());
        }

        private static RequestBody emptyIfNull(RequestBody body) {
            return body != null ? body : RequestBody.create(new byte[0], null);
        }
    }
}
