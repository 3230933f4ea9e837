/*
 * Downloads episode links over HTTP into files, one at a time, and reports each download on the
 * main thread to bound listeners. onStartCommand starts or cancels a download according to the
 * intent. startDownload records a DownloadTask under its file name in _activeDownloads and queues
 * it on a single-thread executor. The task streams the response into a temporary file, renames it
 * on success, and posts progress and its end through _handler. onProgress and onFinished act only
 * when the task is still the one recorded under its name, so late posts from a cancelled task are
 * dropped, and the service stops itself once no downloads remain.
 */
package com.quavaren.wallaby;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads podcast episodes into the files that DownloadManager names.
 * <p>
 * Started by DownloadManager with the episode's link as the intent's data and the file path in
 * {@link #EXTRA_SAVE_AS}; {@link #ACTION_CANCEL_DOWNLOAD} with {@link #EXTRA_FILE_NAME} stops a download.
 * Downloads run one at a time, in the order they were asked for, into a ".tmp" file that is renamed when complete.
 * Clients bind to it ({@link LocalBinder}) to learn the active downloads and to follow them through a
 * {@link DownloadServiceListener}, whose calls come on the main thread.
 */
public class DownloadService extends Service {

    public static final String TAG = "DownloadService";

    public static final String ACTION_CANCEL_DOWNLOAD = "com.quavaren.wallaby.ACTION_CANCEL_DOWNLOAD";
    public static final String EXTRA_SAVE_AS = "com.quavaren.wallaby.SaveAs";
    public static final String EXTRA_FILE_NAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";

    /** Follows the downloads; every call comes on the main thread. */
    public interface DownloadServiceListener {
        void onFileDownloadStarted(String fileName);

        void onFileProgressUpdate(int percent, String fileName);

        void onFileDownloadComplete(String fileName);

        /** The download was cancelled or failed: its file is not there. */
        void onFileDownloadCanceled(String fileName);
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * Returns this service object itself, which works only for clients in the same process.
     */
    public final LocalBinder _binder = new LocalBinder();
    /**
     * Carries progress and completion from the download thread to the main thread, where
     * _activeDownloads and the listeners are used.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Each listener is held once, because addListener checks first; they are called in the order
     * they were added.
     */
    public final ArrayList<DownloadServiceListener> _listeners = new ArrayList<>();
    /** The downloads running or waiting, by file name; used on the main thread only */
    public final ArrayMap<String, DownloadTask> _activeDownloads = new ArrayMap<>();
    /**
     * A single thread, so queued tasks run one after another in the order they were submitted.
     */
    public ExecutorService _executor;
    public OkHttpClient _client;
    /**
     * The latest start id; stopSelf with it leaves the service running if a newer start command
     * has arrived since.
     */
    public int _lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        _executor = Executors.newSingleThreadExecutor();
        // The 30-second connect timeout and 60-second read timeout limit how long a stalled
        // download can hold up the queue.
        _client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        _lastStartId = startId;
        if (intent != null) {
            if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) {
                cancelDownload(intent.getStringExtra(EXTRA_FILE_NAME));
            } else {
                Uri link = intent.getData();
                String filePath = intent.getStringExtra(EXTRA_SAVE_AS);
                // Both the link and a non-empty path are required; an intent missing either is
                // logged and ignored.
                if (link != null && !TextUtils.isEmpty(filePath)) {
                    startDownload(link.toString(), filePath);
                } else {
                    Log.e(TAG, "onStartCommand: missing link or file path");
                }
            }
        }
        // Runs after every command, so a cancel that empties the map, or an invalid intent, stops
        // the service when nothing is running.
        stopIfIdle();
        // The service is not restarted after being killed, and downloads that were waiting are not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each task is marked cancelled and its call aborted, and shutdownNow interrupts the
        // running thread and drops queued tasks; the listeners are not told.
        for (DownloadTask task : _activeDownloads.values()) {
            task.cancel();
        }
        _activeDownloads.clear();
        _listeners.clear();
        _executor.shutdownNow();
    }

    /** The file names of the downloads running or waiting: a copy the caller may change. */
    public Set<String> getActiveDownloadFileNames() {
        return new ArraySet<>(_activeDownloads.keySet());
    }

    public void addListener(DownloadServiceListener listener) {
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeListener(DownloadServiceListener listener) {
        _listeners.remove(listener);
    }

    public void startDownload(String link, String filePath) {
        // The last path segment keys the download, so a second request for the same name is
        // ignored while the first is active, even if it is for another directory.
        String fileName = new File(filePath).getName();
        if (_activeDownloads.containsKey(fileName)) {
            Log.d(TAG, "startDownload: already downloading " + fileName);
            return;
        }
        Log.d(TAG, "startDownload: " + link + " -> " + filePath);
        DownloadTask task = new DownloadTask(link, filePath, fileName);
        // Recorded before the listeners are told, so a listener that calls
        // getActiveDownloadFileNames already sees the new name.
        _activeDownloads.put(fileName, task);
        _executor.execute(task);
        for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
            listener.onFileDownloadStarted(fileName);
        }
    }

    public void cancelDownload(String fileName) {
        // Removing the task first means its later onFinished finds no match and does not report a
        // second time; unknown or null names are ignored.
        DownloadTask task = fileName == null ? null : _activeDownloads.remove(fileName);
        if (task == null) {
            return;
        }
        Log.d(TAG, "cancelDownload: " + fileName);
        task.cancel();
        for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
            listener.onFileDownloadCanceled(fileName);
        }
    }

    public void stopIfIdle() {
        if (_activeDownloads.isEmpty()) {
            // Stays alive while clients are bound
            stopSelf(_lastStartId);
        }
    }

    // Main thread
    public void onProgress(DownloadTask task, int percent) {
        // Drops progress posted by a task that has been cancelled or replaced under the same name.
        if (_activeDownloads.get(task._fileName) != task) {
            return;
        }
        for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
            listener.onFileProgressUpdate(percent, task._fileName);
        }
    }

    // Main thread
    public void onFinished(DownloadTask task, boolean complete) {
        if (_activeDownloads.get(task._fileName) != task) {
            // Cancelled: the listeners know already
            return;
        }
        // A task that did not complete has failed, and it is reported to the listeners as
        // cancelled.
        _activeDownloads.remove(task._fileName);
        for (DownloadServiceListener listener : new ArrayList<>(_listeners)) {
            if (complete) {
                listener.onFileDownloadComplete(task._fileName);
            } else {
                listener.onFileDownloadCanceled(task._fileName);
            }
        }
        stopIfIdle();
    }

    /** One download, run on the service's download thread. */
    public class DownloadTask implements Runnable {
        public final String _link;
        public final String _filePath;
        public final String _fileName;
        /**
         * Volatile because cancel() sets it on the main thread while the download thread reads it.
         */
        public volatile boolean _isCanceled;
        /**
         * Set on the download thread and read by cancel() on the main thread; a cancel that
         * arrives before it is set is caught by the _isCanceled checks.
         */
        public volatile Call _call;

        public DownloadTask(String link, String filePath, String fileName) {
            _link = link;
            _filePath = filePath;
            _fileName = fileName;
        }

        public void cancel() {
            _isCanceled = true;
            Call call = _call;
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        public void run() {
            // A task cancelled while it waited leaves without touching any files and posts
            // nothing, since cancelDownload has already removed it and told the listeners.
            if (_isCanceled) {
                return;
            }
            File file = new File(_filePath);
            // Data goes into a temporary file beside the target, so the target only ever appears
            // complete.
            File temp = new File(_filePath + ".tmp");
            boolean complete = false;
            try {
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                Call call = _client.newCall(new Request.Builder().url(_link).build());
                _call = call;
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    // An unsuccessful status or a missing body is thrown as an IOException and
                    // handled like a network failure.
                    if (!response.isSuccessful() || body == null) {
                        throw new IOException("HTTP " + response.code() + " for " + _link);
                    }
                    long length = body.contentLength();
                    long total = 0;
                    int lastPercent = -1;
                    byte[] buffer = new byte[16384];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(temp)) {
                        int count;
                        // Cancellation is checked before each read; cancelling the call also makes
                        // a blocked read fail with an IOException.
                        while (!_isCanceled && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count);
                            total += count;
                            // An unknown length (-1) or a zero length produces no progress
                            // reports.
                            if (length > 0) {
                                // With 3,000,000 of 12,000,000 bytes the percent is 25; the long
                                // arithmetic avoids overflow, and a post is made only when the
                                // whole percent changes.
                                final int percent = (int) (total * 100 / length);
                                if (percent != lastPercent) {
                                    lastPercent = percent;
                                    _handler.post(() -> onProgress(this, percent));
                                }
                            }
                        }
                    }
                }
                if (!_isCanceled) {
                    if (file.exists()) {
                        // The old file is deleted first because File.renameTo may not replace an
                        // existing file.
                        file.delete();
                    }
                    if (!temp.renameTo(file)) {
                        throw new IOException("Could not move " + temp + " to " + file);
                    }
                    complete = true;
                    Log.d(TAG, "Downloaded " + _fileName);
                }
            } catch (IOException | IllegalArgumentException e) {
                // Failures after a cancel are expected, so they are not logged.
                if (!_isCanceled) {
                    Log.e(TAG, "Download of " + _link + " failed: " + e.getMessage(), e);
                }
            } finally {
                if (!complete) {
                    // The temporary file is removed after a failure or a cancel.
                    temp.delete();
                }
            }
            final boolean result = complete;
            // Posts the end of every download that started; onFinished ignores it when the task
            // was cancelled.
            _handler.post(() -> onFinished(this, result));
        }
    }
}
