package com.quavaren.media.interceptors;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Confirms that a response body delivers the length its Content-Length header announces. A connection
 * that ends early then fails with a ProtocolException instead of looking like the end of the file, so
 * ExoPlayer retries the load rather than ending a podcast or stream early. Added as a network
 * interceptor, where Content-Length counts the bytes on the wire.
 */
public class ConfirmContentLengthInterceptor implements Interceptor {
    private static final String TAG = "ConfirmContentLengthInterceptor";

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        ResponseBody body = response.body();
        if (body == null || "HEAD".equals(response.request().method())
                || response.code() == 204 || response.code() == 304) {
            return response;
        }
        long contentLength = body.contentLength();
        if (contentLength < 0) {
            return response;
        }
        BufferedSource source = Okio.buffer(new ConfirmingSource(body.source(), contentLength, response.request().url().toString()));
        return response.newBuilder()
                .body(ResponseBody.create(body.contentType(), contentLength, source))
                .build();
    }

    static final class ConfirmingSource extends ForwardingSource {
        private final long _contentLength;
        private final String _url;
        private long _bytesRead;

        ConfirmingSource(okio.Source delegate, long contentLength, String url) {
            super(delegate);
            _contentLength = contentLength;
            _url = url;
        }

        @Override
        public long read(@NonNull Buffer sink, long byteCount) throws IOException {
            long read = super.read(sink, byteCount);
            if (read == -1) {
                if (_bytesRead < _contentLength) {
                    Log.w(TAG, "body of " + _url + " ended after " + _bytesRead + " of " + _contentLength + " bytes");
                    throw new ProtocolException("unexpected end of stream: " + _bytesRead + " of " + _contentLength + " bytes");
                }
            } else {
                _bytesRead += read;
            }
            return read;
        }
    }
}
