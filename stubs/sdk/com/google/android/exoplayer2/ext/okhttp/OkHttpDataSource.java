// Stand-in for ExoPlayer's OkHttp extension OkHttpDataSource (extension-okhttp 2.19.1, not served by any registry here): an
// HttpDataSource over okhttp3 with range requests, request properties, response code and headers.
package com.google.android.exoplayer2.ext.okhttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataSource extends BaseDataSource implements HttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {
        public final Call.Factory _callFactory;
        public final RequestProperties _defaultRequestProperties = new RequestProperties();
        public String _userAgent;

        public Factory(Call.Factory callFactory) {
            _callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            _userAgent = userAgent;
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            _defaultRequestProperties.clearAndSet(defaultRequestProperties);
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(_callFactory, _userAgent, _defaultRequestProperties);
        }
    }

    public final Call.Factory _callFactory;
    public final String _userAgent;
    public final RequestProperties _defaultRequestProperties;
    public final RequestProperties _requestProperties = new RequestProperties();

    public DataSpec _dataSpec;
    public Response _response;
    public InputStream _responseByteStream;
    public boolean _opened;
    public long _bytesToRead;
    public long _bytesRead;

    OkHttpDataSource(Call.Factory callFactory, String userAgent, RequestProperties defaultRequestProperties) {
        super(/* isNetwork= */ true);
        _callFactory = callFactory;
        _userAgent = userAgent;
        _defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public Uri getUri() {
        return _response == null ? null : Uri.parse(_response.request().url().toString());
    }

    @Override
    public int getResponseCode() {
        return _response == null ? -1 : _response.code();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _response == null ? Collections.emptyMap() : _response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        _requestProperties.set(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        _requestProperties.remove(name);
    }

    @Override
    public void clearAllRequestProperties() {
        _requestProperties.clear();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;
        _bytesRead = 0;
        _bytesToRead = 0;
        transferInitializing(dataSpec);

        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        if (url == null) {
            throw new HttpDataSourceException("Malformed URL", dataSpec,
                    PlaybackException.ERROR_CODE_FAILED_RUNTIME_CHECK, HttpDataSourceException.TYPE_OPEN);
        }
        Request.Builder builder = new Request.Builder().url(url);

        Map<String, String> headers = new HashMap<>(_defaultRequestProperties.getSnapshot());
        headers.putAll(_requestProperties.getSnapshot());
        headers.putAll(dataSpec.httpRequestHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
        if (range != null) {
            builder.addHeader("Range", range);
        }
        if (_userAgent != null) {
            builder.addHeader("User-Agent", _userAgent);
        }
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            builder.addHeader("Accept-Encoding", "identity");
        }
        RequestBody body = null;
        if (dataSpec.httpBody != null) {
            body = RequestBody.create(dataSpec.httpBody);
        } else if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
            body = RequestBody.create(new byte[0]);
        }
        builder.method(dataSpec.getHttpMethodString(), body);

        Response response;
        try {
            response = _callFactory.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        _response = response;
        ResponseBody responseBody = response.body();
        _responseByteStream = responseBody.byteStream();

        int code = response.code();
        if (!response.isSuccessful()) {
            byte[] errorBody;
            try {
                errorBody = responseBody.bytes();
            } catch (IOException e) {
                errorBody = new byte[0];
            }
            Map<String, List<String>> responseHeaders = response.headers().toMultimap();
            closeConnection();
            // A 416 answer always fails in this stub. ExoPlayer's class instead checks the
            // Content-Range document size, and when it equals the requested position it opens with
            // no error, returning the requested length, or 0 when that is unset.
            IOException cause = code == 416
                    ? new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) : null;
            throw new InvalidResponseCodeException(code, response.message(), cause, responseHeaders, dataSpec, errorBody);
        }

        // A 200 answer to a range request carries the whole resource: skip to the requested position.
        long bytesToSkip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            _bytesToRead = dataSpec.length;
        } else {
            long contentLength = responseBody.contentLength();
            _bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }

        _opened = true;
        transferStarted(dataSpec);

        try {
            skipFully(bytesToSkip);
        } catch (IOException e) {
            closeConnection();
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }
        return _bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        if (length == 0) {
            return 0;
        }
        if (_bytesToRead != C.LENGTH_UNSET) {
            long remaining = _bytesToRead - _bytesRead;
            if (remaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            length = (int) Math.min(length, remaining);
        }
        int read;
        try {
            read = _responseByteStream.read(buffer, offset, length);
        } catch (IOException e) {
            throw HttpDataSourceException.createForIOException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
        }
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        _bytesRead += read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public void close() {
        if (_opened) {
            _opened = false;
            transferEnded();
            closeConnection();
        }
        _response = null;
        _responseByteStream = null;
    }

    private void skipFully(long bytesToSkip) throws IOException {
        byte[] skipBuffer = new byte[4096];
        while (bytesToSkip > 0) {
            int read = _responseByteStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
            if (read == -1) {
                throw new HttpDataSourceException(_dataSpec, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE,
                        HttpDataSourceException.TYPE_OPEN);
            }
            bytesToSkip -= read;
            bytesTransferred(read);
        }
    }

    private void closeConnection() {
        if (_response != null) {
            _response.body().close();
        }
    }
}
