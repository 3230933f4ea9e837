/*
 * Robolectric tests that drive the voice-message screen of the launched MainActivity through
 * recording, listing, playback, sending, swipe-to-delete, the permission request, the recording
 * limit and the error dialog. Before each test the FileProvider path cache is emptied and a
 * StandInServer is started. The activity is then launched, and the app's download, media and
 * media-browser services are bound, so the screen's binds reach real service objects.
 * DeviceRecorder makes prepare open the output file, so unusable storage fails. SessionControls
 * keeps every URI passed to playFromUri in a static list that setup clears. The helpers move
 * Robolectric's main-looper clock and dispatch touch events, so most of a test's time is
 * simulated.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.media.service.MediaService;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;
import com.radio.station.WAVA.FM.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

/** Record a message, list, play, delete and send it, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp",
        shadows = {RecordAudioFragmentTest.DeviceRecorder.class, RecordAudioFragmentTest.SessionControls.class})
public class RecordAudioFragmentTest {

    /** The device's recorder: like MediaRecorder.prepare() it opens its output file, failing when it can't. */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            try {
                // Mode "rw" creates the file or throws IOException when the path cannot be opened,
                // for instance when the recordings path is a plain file, as the error test
                // arranges.
                new RandomAccessFile(getOutputPath(), "rw").close();
            } catch (IOException e) {
                // Rethrown unchecked, so the screen's recording-error handling is reached, as from
                // a device recorder that fails to prepare.
                throw new IllegalStateException(e);
            }
            // The shadow's own prepare runs only after the output file opened, so a failed open
            // leaves it unprepared.
            super.prepare();
        }
    }

    /** Robolectric's MediaController drops transport commands; this keeps what the app asked the media service to play. */
    @Implements(MediaController.TransportControls.class)
    public static class SessionControls {
        /**
         * Static because the shadow class holds it across tests; start() clears it, so each test
         * sees only its own plays, in call order.
         */
        static final List<Uri> played = new ArrayList<>();

        @Implementation
        protected void playFromUri(Uri uri, Bundle extras) {
            played.add(uri);
        }
    }

    StandInServer server;
    MainActivity activity;
    Application app;

    @Before
    public void start() throws Exception {
        // FileProvider keeps the folders of the first test that used it; every test has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Started before the activity launches and stopped in stopServer after every test.
        server = StandInServer.start();
        SessionControls.played.clear();
        activity = AppRun.launch();
        app = activity.getApplication();
        // Each call registers a created service's binder with the shadow application, so later
        // binds from the app connect to it; only the media-browser service is given an action.
        bindService(DownloadService.class, null);
        bindService(MediaService.class, null);
        bindService(WallabyMediaBrowserService.class, "android.media.browse.MediaBrowserService");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Binds the app's own service as Android does (Robolectric hands out no binder of its own). */
    void bindService(Class<? extends Service> type, String action) {
        // The intent names both the action, which may be null, and the explicit class, and the
        // binder is registered against this intent.
        Intent intent = new Intent(action).setClass(app, type);
        // create() runs onCreate, so onBind is called on a fully created service.
        Service service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    RecordAudioFragment open() {
        // Opens the screen from the app's menu, as a user would, and returns the fragment now
        // shown in the content area.
        AppRun.tapMenu(activity, "Record a Message");
        return (RecordAudioFragment) LaunchTest.content(activity);
    }

    /**
     * Taps record, lets the microphone record for seconds (audio of playable seconds), taps stop if still recording.
     * The file is named after the wall clock's second, so a real second passes first.
     */
    static File record(RecordAudioFragment f, int seconds, int playableSeconds) throws InterruptedException {
        // Real time, not Robolectric's clock; two recordings started within one wall-clock second
        // would get the same file name.
        Thread.sleep(1000);
        f._recordButton.performClick();
        // Read only after the tap, because the tap creates the recorder; without the microphone
        // permission _mediaRecorder stays null, as the second test checks.
        File file = new File(shadowOf(f._mediaRecorder).getOutputPath());
        // Registering a duration for the file lets the screen's player measure it: record(f, 5, 5)
        // registers 5000 ms, later listed as "5 s". With 0, nothing is registered, so the file has
        // no playable audio.
        if (playableSeconds > 0) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.requireContext(), Uri.fromFile(file)),
                    new ShadowMediaPlayer.MediaInfo(playableSeconds * 1000, 0));
        }
        // Advances the main looper by the recording time and fires the screen's timers; a
        // recording past the screen's limit may already have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Stops only if the screen has not stopped itself, so the click never starts a second
        // recording.
        if (f._isRecording) {
            f._recordButton.performClick();
        }
        AppRun.idle();
        return file;
    }

    /** Swipes the row to the left across the list, as a finger does. */
    static void swipeLeft(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        // The finger starts 10 px inside the row's right edge, at its vertical centre.
        float x = row.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of a tenth of the width each carry the finger a full row width to the left:
        // for a 400 px row, x goes 350, 310 and on to -10. Idling between moves lets queued work
        // run.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 10f, y, 0));
            AppRun.idle();
        }
        // Lifted 10 ms after the last move, at the same point.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x - row.getWidth(), y, 0));
        // Waits until a frame is drawn and the list has stopped animating.
        AppRun.waitFor(() -> AppRun.draw((Activity) list.getContext()) && !list.isAnimating());
    }

    @Test
    public void recordsListsPlaysDeletesAndSendsFromTheApp() throws Exception {
        // Granted before the screen opens, so the first record tap starts recording at once.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordAudioFragment f = open();
        assertEquals(List.of("Record a Message", "Tap the microphone to record a message for the studio.",
                "Messages may be played on air."), AppRun.texts(f.getView()));

        // The 5 s recording is made first and the 8 s one second, each with a playable length
        // equal to its recording time.
        File first = record(f, 5, 5);
        File second = record(f, 8, 8);
        AppRun.waitFor(() -> f._listView.getChildCount() == 2);
        // Newest first: the second, 8 s recording is row 0, named "Recording 1", and the older 5 s
        // one is row 1, "Recording 2".
        assertEquals(List.of("Recording 1", "8 s"), AppRun.texts(f._listView.getChildAt(0)).subList(0, 2));
        assertEquals(List.of("Recording 2", "5 s"), AppRun.texts(f._listView.getChildAt(1)).subList(0, 2));
        AppRun.assertHigh(f._listView.getChildAt(1), f.getView().findViewById(R.id.recordAudioDisclaimer));

        // Previewing row 0 plays the newest file, so SessionControls receives the URI of second.
        f._listView.getChildAt(0).findViewById(R.id.button_record_audio_item_preview).performClick();
        AppRun.idle();
        assertEquals(List.of(Uri.fromFile(second)), SessionControls.played);

        AppRun.tap(activity, f._listView.getChildAt(0), "Send");
        // The started activity carries the send intent in EXTRA_INTENT, as a chooser does.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp4", send.getType());
        assertArrayEquals(new String[]{"studio@wava.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("A message for WAVA FM", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Here is my message for the studio.", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a FileProvider content URI under the RecordAudioFilesInternal path, ending
        // in the file's name.
        assertEquals("content://com.radio.station.WAVA.FM.fileprovider/files/RecordAudioFilesInternal/" + second.getName(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Swiping row 1, the older 5 s recording, deletes it: one row is left, "Recording 1", and
        // its file is gone from storage.
        swipeLeft(f._listView, f._listView.getChildAt(1));
        assertEquals(List.of("Recording 1", "8 s"), AppRun.texts(f._listView).subList(0, 2));
        assertEquals(1, f._listView.getAdapter().getItemCount());
        assertFalse(first.exists());
    }

    @Test
    public void recordingAsksForTheMicrophoneStopsAtTheLimitAndDropsSilence() throws Exception {
        // No permission is granted here.
        RecordAudioFragment f = open();
        // Without permission the tap requests the microphone and creates no recorder.
        f._recordButton.performClick();
        assertNull(f._mediaRecorder);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is passed straight to the activity with the request's own code; the test then
        // finds recording started with no further tap.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(f._isRecording);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 of the 30 seconds, the status counts down to 20 remaining.
        assertEquals("20", f._status.getText().toString());
        File file = new File(shadowOf(f._mediaRecorder).getOutputPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // 10 + 21 = 31 s passes the 30 s limit, so the screen has stopped on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse("the 30 s limit stops the recording", f._isRecording);

        // No duration is registered for this 3 s file, so the screen finds nothing playable in it.
        File silent = record(f, 3, 0);
        // The silent file is deleted, and only the 30 s recording is listed.
        AppRun.waitFor(() -> !silent.exists());
        assertEquals("a recording with no playable audio is removed", List.of("Recording 1", "30 s"),
                AppRun.texts(f._listView).subList(0, 2));
    }

    @Test
    public void recordingErrorShowsItsMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordAudioFragment f = open();
        // mkdirs returns false when the folder already exists, so an existing directory is
        // accepted too.
        assertTrue(new File(f._filePath).getParentFile().mkdirs() || new File(f._filePath).getParentFile().isDirectory());
        // A plain file at _filePath makes DeviceRecorder.prepare fail to open its output.
        assertTrue("storage where the recordings go is unusable", new File(f._filePath).createNewFile());

        f._recordButton.performClick();
        AppRun.idle();
        // After the failed prepare the screen is not recording and shows its error string in a
        // dialog.
        assertFalse(f._isRecording);
        assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.feature_record_audio_error)));
    }
}
