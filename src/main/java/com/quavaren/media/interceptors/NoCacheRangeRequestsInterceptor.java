package com.quavaren.media.interceptors;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps range requests away from the HTTP cache: okhttp's cache could answer a range request with a
 * whole cached resource, and a partial (206) answer must not be stored. A request with a Range header
 * goes to the network and its response isn't cached. Added as an application interceptor.
 */
public class NoCacheRangeRequestsInterceptor implements Interceptor {
    private static final String TAG = "NoCacheRangeRequestsInterceptor";

    public static final CacheControl NO_CACHE = new CacheControl.Builder().noCache().noStore().build();

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Range") != null) {
            Log.d(TAG, "range request without cache: " + request.url());
            request = request.newBuilder().cacheControl(NO_CACHE).build();
        }
        return chain.proceed(request);
    }
}
