/*
 * Keeps a shared registry of episode downloads. Each record is stored as a JSON string in a
 * private SharedPreferences file, keyed by file name, and mirrored in two in-memory maps: one
 * keyed by file name and one by media link. The constructor loads the stored records and removes
 * unreadable ones. If external storage is mounted, clean then reconciles the podcasts directory
 * against the records and restarts downloads whose files are missing. newDownload records a
 * download before asking DownloadService to fetch it, and deleteDownload reverses every step. Both
 * maps and the preferences must change together, and service starts and broadcasts are skipped
 * while the context is null.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    public static volatile DownloadManager __instance;

    /**
     * Gives 15 characters: eight date digits, an underscore and six time digits, with second
     * resolution.
     */
    public static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    /**
     * Full English weekday and month names; the formatted text is stored in each record as display
     * text.
     */
    public static final SimpleDateFormat EPISODE_DATE_FORMAT = new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US);

    /**
     * One episode download, persisted as JSON and passed between components as a Parcel; every
     * field but percent is final.
     */
    public static class Download implements Comparable<Download>, Parcelable {

        public final String fileName;
        public final String filePath;
        public final String podcastId;
        public final String episodeName;
        public final String episodeDate;
        public final Date downloadDate;
        public final String downloadLink;
        public final FeedItem episode;
        /**
         * -1 means progress unknown; it is neither persisted nor parceled, so every restored copy
         * starts at -1.
         */
        public int percent = -1;

        public Download(String fileName, String filePath, String podcastId, FeedItem episode, String episodeName, String episodeDate, Date downloadDate, String downloadLink) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.podcastId = podcastId;
            this.episode = episode;
            this.episodeName = episodeName;
            this.episodeDate = episodeDate;
            this.downloadDate = downloadDate;
            this.downloadLink = downloadLink;
        }

        /**
         * Reads the keys newDownload writes; getString and getLong throw JSONException on a
         * missing key, which the manager's constructor treats as a corrupt entry.
         */
        public Download(JSONObject json) throws JSONException {
            this.fileName = json.getString("fn");
            this.filePath = json.getString("fp");
            this.podcastId = json.getString("id");
            this.episode = new FeedItem(json.getJSONObject("ep"));
            this.episodeName = json.getString("en");
            this.episodeDate = json.getString("ed");
            this.downloadDate = new Date(json.getLong("dd"));
            this.downloadLink = json.getString("dl");
        }

        /**
         * Reads are positional, so this order must match writeToParcel field for field.
         */
        public Download(Parcel in) {
            this.fileName = in.readString();
            this.filePath = in.readString();
            this.podcastId = in.readString();
            this.episode = in.readParcelable(FeedItem.class.getClassLoader());
            this.episodeName = in.readString();
            this.episodeDate = in.readString();
            this.downloadDate = new Date(in.readLong());
            this.downloadLink = in.readString();
        }

        @Override
        public int compareTo(Download other) {
            // Comparing other to this reverses the natural order, so the newer episode sorts
            // first: a Tuesday episode comes before a Monday one.
            int result = other.episode._date.compareTo(episode._date);
            if (result == 0) {
                // For the same episode date, the more recent download comes first, then episode
                // names in ascending order.
                result = other.downloadDate.compareTo(downloadDate);
            }
            if (result == 0 && episodeName != null) {
                result = episodeName.compareTo(other.episodeName);
            }
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(fileName);
            dest.writeString(filePath);
            dest.writeString(podcastId);
            dest.writeParcelable(episode, flags);
            dest.writeString(episodeName);
            dest.writeString(episodeDate);
            // Stored as epoch milliseconds and rebuilt with new Date(readLong()).
            dest.writeLong(downloadDate.getTime());
            dest.writeString(downloadLink);
        }

        public static final Creator<Download> CREATOR = new Creator<Download>() {
            @Override
            public Download createFromParcel(Parcel in) {
                return new Download(in);
            }

            @Override
            public Download[] newArray(int size) {
                return new Download[size];
            }
        };
    }

    /**
     * Not final, so setContext can clear it and getInstance can supply it again; startDownload and
     * cancelDownload check it for null.
     */
    public Context _context;
    public final ConnectivityManager _connectivityManager;
    public final SharedPreferences _sharedPreferences;
    /**
     * Resolved lazily by getDownloadsDir and cached once it is non-null.
     */
    public File _downloadDirectory;
    /**
     * Keyed by file name, the same key used in the preferences file.
     */
    public final ArrayMap<String, Download> _downloads;
    /**
     * Keyed by media link so getDownload can find an episode's record; it must always mirror
     * _downloads.
     */
    public final ArrayMap<String, Download> _downloadsByLink;

    /**
     * The first call builds the instance with its context. Later callers' contexts are used only
     * when the stored one was cleared by setContext(null); otherwise they are ignored.
     */
    public static DownloadManager getInstance(Context context) {
        if (__instance == null) {
            synchronized (DownloadManager.class) {
                // Checked again inside the lock so two threads that both saw null still create
                // only one instance.
                if (__instance == null)
                    __instance = new DownloadManager(context);
            }
        } else if (__instance._context == null) {
            synchronized (DownloadManager.class) {
                if (__instance._context == null)
                    __instance._context = context;
            }
        }
        return __instance;
    }

    public DownloadManager(Context context) {
        _context = context;
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _sharedPreferences = context.getSharedPreferences("downloads", Context.MODE_PRIVATE);

        // Called for its side effect of caching and creating the directory; the result is ignored
        // here.
        getDownloadsDir();

        ArrayList<String> invalidKeys = new ArrayList<>();
        Map<String, ?> all = _sharedPreferences.getAll();
        _downloads = new ArrayMap<>(all.size());
        _downloadsByLink = new ArrayMap<>(all.size());
        for (String key : all.keySet()) {
            String data = (String) all.get(key);
            try {
                Download download = new Download(new JSONObject(data));
                _downloads.put(key, download);
                // If two stored records share a link, the one iterated last wins in this map.
                _downloadsByLink.put(download.downloadLink, download);
            } catch (JSONException e) {
                // Unreadable keys are collected and removed after the loop, in one editor commit.
                invalidKeys.add(key);
            }
        }
        if (!invalidKeys.isEmpty()) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String key : invalidKeys) {
                editor.remove(key);
            }
            editor.apply();
        }

        if (isStorageAvailable()) {
            clean();
        }
    }

    /**
     * The && short-circuits, so the directory is resolved only when the media is mounted.
     */
    public boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                getDownloadsDir();
    }

    /**
     * Returns false only while no directory can be resolved; once one is cached, later calls
     * return true without touching storage.
     */
    public boolean getDownloadsDir() {
        if (_downloadDirectory == null) {
            _downloadDirectory = _context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
            if (_downloadDirectory == null) {
                return false;
            }
            _downloadDirectory.mkdirs();
        }
        return true;
    }

    /**
     * Deletes files that have no record and restarts records whose files are missing.
     */
    public void clean() {
        if (!getDownloadsDir()) {
            // External storage directory is null
            return;
        }

        ArrayMap<String, Download> downloads = _downloads;
        // Starts as every recorded file name; each file found on disk is struck off, so what
        // remains are records with no file.
        ArrayList<String> audits = new ArrayList<>(downloads.keySet());
        ArrayList<File> orphans = new ArrayList<>();
        File[] files = _downloadDirectory.listFiles();
        if (files == null) {
            // Downloads directory cannot be listed
            return;
        }
        for (File file : Arrays.asList(files)) {
            // remove(Object) returns false for an unrecorded name. For example, with "a.mp3"
            // recorded, and "a.mp3" and "b.tmp" on disk, only b.tmp becomes an orphan.
            if (!audits.remove(file.getName()))
                orphans.add(file);
        }
        for (File file : orphans) {
            // Orphans ending in .tmp are left in place; every other orphan is deleted.
            if (!file.getName().endsWith(".tmp")) {
                file.delete();
            }
        }

        // When offline, records with missing files stay as they are until a later clean.
        if (!isNetworkConnected()) {
            return;
        }

        // Restart downloads whose files are missing
        for (String key : audits) {
            Download download = downloads.getOrDefault(key, null);
            if (download != null) {
                startDownload(download);
            }
        }
    }

    /**
     * Looks up by media link; returns null when the episode has no record.
     */
    public Download getDownload(FeedItem episode) {
        return _downloadsByLink.getOrDefault(episode.getMediaLink(), null);
    }

    public ArrayList<Download> getDownloadsForPodcast(AudioRssFeed podcast) {
        // podcastId is stored as the string form of _id, so both sides are compared as strings.
        String id = String.valueOf(podcast._id);
        ArrayMap<String, Download> downloads = _downloads;
        ArrayList<Download> results = new ArrayList<>(downloads.size());
        for (Download download : downloads.values()) {
            if (id.equals(download.podcastId)) {
                results.add(download);
            }
        }
        // Uses Download.compareTo, so the newest episode comes first.
        Collections.sort(results);
        return results;
    }

    /**
     * An unknown file name returns with nothing changed. Otherwise both maps, the preference entry
     * and the file are removed, then local receivers get the file name.
     */
    public void deleteDownload(String fileName) {
        Download download = _downloads.remove(fileName);
        if (download == null) {
            return;
        }
        _downloadsByLink.remove(download.downloadLink);
        _sharedPreferences.edit().remove(fileName).apply();
        File file = new File(download.filePath);
        file.delete();
        if (_context != null) LocalBroadcastManager.getInstance(_context).sendBroadcast(
                new Intent("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED").putExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME", fileName));
    }

    /**
     * Returns the existing record for the same media link without restarting it. Returns null when
     * no directory is available or the JSON cannot be built.
     */
    public Download newDownload(AudioRssFeed podcast, FeedItem episode, EventTrackerInterface eventTracker) {
        Download download = getDownload(episode);
        if (download != null)
            return download;

        if (!getDownloadsDir()) {
            // External storage is not available
            return null;
        }

        Date date = new Date();
        // Hash of the link, an underscore, the timestamp and ".mp3", for example "12345_" plus the
        // 15-character stamp plus ".mp3". The hash may be negative, giving a leading '-'.
        String fileName = episode.getMediaLink().hashCode() + "_" + FILENAME_FORMAT.format(date) + ".mp3";
        String filePath = _downloadDirectory.getPath() + File.separator + fileName;
        String episodeDate = episode.getDateString(EPISODE_DATE_FORMAT);
        String podcastId = String.valueOf(podcast._id);
        String link = episode.getMediaLink();
        String episodeTitle = episode._title;

        download = new Download(fileName, filePath, podcastId, episode, episodeTitle, episodeDate, date, link);

        // Keys must match those read by Download(JSONObject), or the record is dropped on the next
        // load.
        JSONObject json = new JSONObject();
        String data = null;
        try {
            json.put("fn", fileName);
            json.put("fp", filePath);
            json.put("id", podcastId);
            json.put("ep", episode.toJson());
            json.put("en", episodeTitle);
            json.put("ed", episodeDate);
            json.put("dd", date.getTime());
            json.put("dl", link);
            data = json.toString();
        } catch (JSONException e) {
            // Do nothing
        }

        // Nothing is stored or started when serialization fails.
        if (data == null)
            return null;

        ArrayMap<String, Download> downloads = _downloads;
        // The record is stored before the service is started, so a later clean can restart it if
        // no file appears.
        downloads.put(fileName, download);
        _downloadsByLink.put(download.downloadLink, download);
        _sharedPreferences.edit().putString(fileName, data).apply();

        if (eventTracker != null) {
            // The count includes the new download: 3 gives "< 5", 7 gives "< 10", and 12 gives "<
            // 25".
            int count = downloads.size();
            String event = count < 5
                    ? "< 5" : count < 10
                        ? "< 10" : count < 25
                            ? "< 25" : "> 25";
            eventTracker.logEvent(EventTrackerInterface.EventType.DOWNLOAD_CLICK, event);
        }

        startDownload(download);

        return download;
    }

    /** Sets the context the manager works with; null lets go of the one it holds (getInstance sets it again). */
    public void setContext(Context context) {
        // Shares the lock used by getInstance, so the two never write _context at the same time.
        synchronized (DownloadManager.class) {
            _context = context;
        }
    }

    /** Stops an episode's download and forgets it, with its partial file. */
    public void cancelDownload(String fileName) {
        Context context = _context;
        if (context != null) {
            Intent cancelIntent = new Intent(context, DownloadService.class);
            cancelIntent.setAction(DownloadService.ACTION_CANCEL_DOWNLOAD);
            cancelIntent.putExtra(DownloadService.EXTRA_FILE_NAME, fileName);
            context.startService(cancelIntent);
        }
        // Runs even without a context, so the record and file are always removed.
        deleteDownload(fileName);
    }

    public void startDownload(Download download) {
        // Copied once so the null check and the later use see the same value.
        Context context = _context;
        if (context == null) {
            return;
        }
        Intent downloadIntent = new Intent(context, DownloadService.class);
        // The media link goes in as the intent data and the target path in the SaveAs extra; with
        // no context the record stays for clean to restart.
        downloadIntent.setData(Uri.parse(download.downloadLink));
        downloadIntent.putExtra("com.quavaren.wallaby.SaveAs", download.filePath);
        context.startService(downloadIntent);
    }

    public boolean isNetworkConnected() {
        NetworkInfo activeNetwork = _connectivityManager.getActiveNetworkInfo();
        // A null active network counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
