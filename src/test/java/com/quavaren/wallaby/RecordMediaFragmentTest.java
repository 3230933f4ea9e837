/*
 * Robolectric tests for the photo and video screen. A gallery pick or camera capture is answered
 * through the intent the activity started for a result, and the chosen content is copied into the
 * screen's folder and listed with its type and duration. A listed photo is then sent by share
 * intent, and cancelled, failed and wrong-type results are checked for their alerts. Gallery,
 * registered under the authority "gallery", serves files from the app's cache folder and types
 * them by extension. Setup clears FileProvider's path cache, starts a StandInServer, launches the
 * activity, registers Gallery, and reports a camera feature and granted camera permission.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Pick or take a photo or video and send it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class RecordMediaFragmentTest {

    /** The device's gallery and camera app: serves the files in its folder, typed by their extension. */
    public static class Gallery extends ContentProvider {
        /**
         * The tests use only getType and openFile; query, insert, delete and update are no-ops
         * that return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // ".jpg" gives image/jpeg, ".mp4" video/mp4, and every other name audio/mpeg, which
            // the failure test uses to offer song.mp3 as a wrong type.
            return name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "audio/mpeg";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the named file read-only, whatever mode is asked, from the cache folder where
            // the tests write; a missing file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    StandInServer server;
    MainActivity activity;
    Application app;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the folders of the first test that used it; every test has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = StandInServer.start();
        activity = AppRun.launch();
        app = activity.getApplication();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // Set before any screen opens, so the camera button finds a camera and permission already
        // granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    RecordMediaFragment open() {
        AppRun.tapMenu(activity, "Send a Photo");
        return (RecordMediaFragment) LaunchTest.content(activity);
    }

    /** Taps the gallery or camera button and answers the app it started with the result. */
    ShadowActivity.IntentForResult answer(android.view.View button, int resultCode, String galleryFile) {
        // The click starts an activity for a result, which is read back after idling.
        button.performClick();
        AppRun.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode,
                galleryFile == null ? null : new Intent().setData(Uri.parse("content://gallery/" + galleryFile)));
        AppRun.idle();
        return started;
    }

    @Test
    public void picksAPhotoTakesAVideoAndSendsThemFromTheApp() throws Exception {
        // Both files are written to the cache folder the Gallery provider serves from.
        Files.write(new File(app.getCacheDir(), "beach.jpg").toPath(), "JPEG beach photo".getBytes());
        Files.write(new File(app.getCacheDir(), "concert.mp4").toPath(), "MP4 concert clip".getBytes());
        // The video is given 12000 ms, which the list later shows as a duration of 12.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("content://gallery/concert.mp4")),
                new ShadowMediaPlayer.MediaInfo(12000, 0));
        RecordMediaFragment f = open();
        assertEquals(List.of("Send a Photo", "Pick or take a photo or video to send to the studio.",
                "Photos and videos may be shown on the station's website."), AppRun.texts(f.getView()));

        // The started intent is a wrapper whose EXTRA_INTENT holds the GET_CONTENT pick.
        Intent pick = answer(f.binding.buttonRecordMediaGallery, Activity.RESULT_OK, "beach.jpg").intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        AppRun.waitFor(() -> f.adapter.getItemCount() == 1);
        // The camera is answered with the gallery's mp4, though the wrapped action is an image
        // capture.
        Intent capture = answer(f.binding.buttonRecordMediaCamera, Activity.RESULT_OK, "concert.mp4").intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        AppRun.waitFor(() -> f.binding.recordMediaList.getChildCount() == 2);

        // Newest first: the captured video is item 0 and the earlier photo item 1.
        RecordMediaFragment.RecordMediaItem video = f.adapter.items.get(0), photo = f.adapter.items.get(1);
        assertEquals(List.of("video/mp4", "image/jpeg"), List.of(video.type, photo.type));
        // 12000 ms becomes 12, so the duration is kept in whole seconds.
        assertEquals(12, video.duration);
        assertTrue(photo.isPhoto);
        // The listed photo's URI ends in the name of its copy in the screen's folder, and the copy
        // holds the picked bytes.
        File copy = new File(f.filePath, photo.uri.getLastPathSegment());
        assertEquals("JPEG beach photo", new String(Files.readAllBytes(copy.toPath())));

        // Sends row 1, the photo.
        AppRun.tap(activity, f.binding.recordMediaList.getChildAt(1), "Send");
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(photo.uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(new String[]{"photos@wava.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A photo for WAVA FM", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Here is my photo for the studio.", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void failedOrWrongPicksAndCapturesShowTheirErrors() throws Exception {
        Files.write(new File(app.getCacheDir(), "song.mp3").toPath(), "MP3".getBytes());
        RecordMediaFragment f = open();

        // RESULT_CANCELED with no data raises no dialog at all.
        answer(f.binding.buttonRecordMediaGallery, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled pick says nothing", ShadowDialog.getLatestDialog());
        // RESULT_FIRST_USER counts as a failed pick.
        answer(f.binding.buttonRecordMediaGallery, Activity.RESULT_FIRST_USER, null);
        assertEquals(activity.getString(R.string.feature_record_media_pick_error), alert());
        // An OK result whose file types as audio/mpeg is neither photo nor video.
        answer(f.binding.buttonRecordMediaGallery, Activity.RESULT_OK, "song.mp3");
        assertEquals(activity.getString(R.string.feature_record_media_not_chosen), alert());

        answer(f.binding.buttonRecordMediaCamera, Activity.RESULT_FIRST_USER, null);
        // After a failed capture the camera file is dropped: _cameraFile is cleared, the folder is
        // empty and nothing is listed.
        assertEquals(activity.getString(R.string.feature_record_media_capture_error), alert());
        assertNull(f._cameraFile);
        assertEquals("the camera's unused photo file is removed", 0, f.filePath.list().length);
        AppRun.idle();
        assertEquals(0, f.adapter.getItemCount());
    }

    static String alert() {
        // Reads the dialog's first text and dismisses it, so no alert stays up for the next
        // answer.
        String text = AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        ShadowDialog.getLatestDialog().dismiss();
        return text;
    }
}
