/*
 * Records microphone clips into an app-specific folder, lists them newest first, and lets the user
 * play, swipe-delete or share each one. The fragment builds its views and colours from a
 * RecordAudio object passed in its arguments. A loader then scans the folder on a background
 * thread, measures each file with MediaPlayer and hands the sorted list to the adapter. Recording
 * starts after a RECORD_AUDIO permission check and runs a once-per-second countdown on a
 * main-thread handler. It ends by button, by countdown or in onPause, and each stop restarts the
 * loader so the new clip appears. Playback runs through an AudioManager whose state callback tells
 * the adapter which row's preview button to mark selected.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavaren.loader.CompleteAsyncTaskLoader;
import com.quavaren.wallaby.feature.RecordAudio;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.RecyclerItemTouchHelper;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lifecycle order matters here: onAttach creates audioManager, onCreateView binds the views and
 * reads _feature, and onActivityCreated then uses both _listView and audioManager to set up the
 * list and start the loader.
 */
@SuppressWarnings({"unused", "UnknownNullness"})
public class RecordAudioFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<List<RecordAudioFragment.RecordAudioFile>> {

    private static final String TAG = "RecordAudioFragment";

    // The same id goes to initLoader and restartLoader, so a restart replaces the one existing
    // loader rather than adding a second.
    private static final int LOADER_ID = 0;
    // Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
    // carry any other code.
    private static final int PERMISSION_REQUEST = 245;
    // New recordings are named with this pattern, and the loader parses the part of each name
    // before its first dot back into a Date; Locale.US keeps the digits parseable whatever the
    // device locale is.
    public static final SimpleDateFormat FILE_DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

    // Set in onCreateView, which throws when it is absent, so later code reads it without null
    // checks.
    public RecordAudio _feature;

    // Derived from _feature in onCreateView and reused by the adapter each time it builds a row
    // holder.
    public ColorStateList buttonColorStateList;
    public ColorStateList buttonTextColor;
    public int highlightColor;

    // View references are valid only between onCreateView and onDestroyView, which clears them.
    public TextView _title;
    public TextView _directions;
    public TextView _status;
    public TextView _disclaimer;
    public Button _playExample;
    public RecyclerView _listView;
    public ImageView _recordButton;
    public ImageView _recordButtonBackground;

    // Created lazily by startRecording and reused across recordings; it is released and nulled
    // after a failed prepare and in onPause.
    public MediaRecorder _mediaRecorder;

    // Guards stopRecording, so the button, the countdown and onPause can all call it and only the
    // first call acts.
    public boolean _isRecording = false;
    // Updated by the AudioManager callback and also set directly wherever playback is started or
    // stopped here.
    public boolean _isPlaying = false;
    // Set when the permission is refused and consumed by the next onResume, which shows the
    // settings snackbar once.
    public boolean _wasPermissionDenied = false;

    // Folder for new recordings; the loader recomputes the same folder with the same
    // mounted-storage rule, so both places must stay in step.
    public String _filePath;
    // FileProvider.getUriForFile in onSendClick looks the provider up by this authority string.
    public String _contentAuthority;

    public RecordAudioAdapter adapter;

    public AudioManager audioManager;

    // Seconds left on the countdown, loaded from _feature._duration when recording starts.
    public int _countdownTime = 0;
    public final Handler _handler = new Handler(Looper.getMainLooper());
    // Each tick shows the current count and then decrements it. With a duration of 3, the ticks
    // show 3, 2, 1 and 0; the fourth tick drops the count to -1 and stops recording about 3
    // seconds after the start. A duration of 0 stops on the first tick.
    public final Runnable _countdownUpdate = new Runnable() {
        @Override
        public void run() {
            // Drops any other queued copy of this runnable, so only one tick is ever pending even
            // if it was posted twice.
            _handler.removeCallbacks(this);
            _status.setText(String.valueOf(_countdownTime));

            if (--_countdownTime < 0) {
                stopRecording();
            } else {
                _handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Authority is the package name plus ".fileprovider".
        _contentAuthority = context.getPackageName() + ".fileprovider";

        // The callback may fire before onActivityCreated builds the adapter, hence the null check;
        // a null stream URL counts as not playing and clears the highlighted row.
        audioManager = new AudioManager(context, this) {
            @Override
            public void onPlaybackStateChanged(int state) {
                String uri = audioManager.getStreamUrl();
                _isPlaying = audioManager.isPlaying() && uri != null;
                if (adapter != null) adapter.setPlayingUri(_isPlaying ? Uri.parse(uri) : null);
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getContext() != null) {
            // Uses external app storage when it is mounted and internal storage otherwise;
            // RecordAudioFileLoader applies the same rule to find the files again.
            File dir = "mounted".equals(Environment.getExternalStorageState())
                       ? new File(getContext().getExternalFilesDir(null),
                                  "RecordAudioFilesExternal")
                       : new File(getContext().getFilesDir(), "RecordAudioFilesInternal");
            _filePath = dir.getPath();

            // The divider is added only when the drawable resolves.
            Drawable divider = ContextCompat.getDrawable(getContext(),
                                                         R.drawable.om_divider);
            if (divider != null) {
                DividerItemDecoration dividerBar =
                        new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                dividerBar.setDrawable(divider);
                _listView.addItemDecoration(dividerBar);
            }

            // Swipe-to-delete: onMove returns false so rows cannot be dragged, and a swipe removes
            // the item from the adapter's list, deletes its file from disk and notifies the
            // adapter.
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                    new RecyclerItemTouchHelper(getContext()) {
                        @Override
                        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                                              @NonNull RecyclerView.ViewHolder target) {
                            return false;
                        }

                        @Override
                        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                            final RecordAudioAdapter a = RecordAudioFragment.this.adapter;

                            final RecordAudioFile item =
                                    a.items.remove(viewHolder.getBindingAdapterPosition());
                            item.filePath.delete();
                            adapter.notifyItemRemoved(viewHolder.getBindingAdapterPosition());
                        }
                    }
                                                                             );

            itemTouchHelper.attachToRecyclerView(_listView);
        }

        // If the AudioManager is already playing when the view is rebuilt, the matching row starts
        // out highlighted.
        adapter = new RecordAudioAdapter();
        if (audioManager.isPlaying() && audioManager.getStreamUrl() != null)
            adapter.setPlayingUri(Uri.parse(audioManager.getStreamUrl()));
        _listView.setAdapter(adapter);
        // initLoader reuses an existing loader for this id and delivers its last result; otherwise
        // onCreateLoader makes a new one.
        LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this);
    }

    @Nullable
    @Override // Fragment
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_record_audio_v5, container, false);
        //Disallow clicks on containing fragment
        v.setOnTouchListener((v1, event) -> true);

        _title = v.findViewById(R.id.recordAudioTitle);
        _directions = v.findViewById(R.id.recordAudioDirections);
        _status = v.findViewById(R.id.recordAudioStatus);
        _disclaimer = v.findViewById(R.id.recordAudioDisclaimer);
        _playExample = v.findViewById(R.id.recordAudioPlayExampleButton);
        _listView = v.findViewById(R.id.recordAudioList);
        _recordButton = v.findViewById(R.id.button_record_audio_record);
        _recordButtonBackground = v.findViewById(R.id.background_record_audio_record);

        final Bundle args = getArguments();

        // The RecordAudio parcel is read under this key; a missing bundle or value ends in the
        // RuntimeException below.
        _feature = args != null
                   ? args.getParcelable("com.quavaren.wallaby.feature")
                   : null;
        if (_feature == null) throw new RuntimeException("Missing data");

        final int foregroundColor = _feature._foregroundColor;
        buttonColorStateList = _feature.getSettingColorStateList("button_");
        buttonTextColor = _feature._buttonTextColor;
        highlightColor = _feature._colors._highlight;

        v.setBackgroundColor(_feature._backgroundColor);

        _title.setBackgroundColor(_feature._colors._titleBackground);
        _title.setTextColor(_feature._colors._titleText);
        _title.setText(_feature._name);
        // Bottom-aligned title; START is added to the gravity when _titleAlignStart is set.
        _title.setGravity(Gravity.CENTER_HORIZONTAL |
                          Gravity.BOTTOM |
                          (_feature._titleAlignStart ? Gravity.START : Gravity.CENTER_HORIZONTAL));

        // Directions and disclaimer keep the layout's own text when the feature leaves them empty.
        if (!TextUtils.isEmpty(_feature._directions)) {
            _directions.setText(_feature._directions);
            _directions.setTextColor(foregroundColor);
        }

        _status.setTextColor(foregroundColor);

        if (!TextUtils.isEmpty(_feature._disclaimer)) {
            _disclaimer.setText(_feature._disclaimer);
            _disclaimer.setTextColor(foregroundColor);
        }

        // The example button is hidden unless the feature supplies an example URL.
        if (TextUtils.isEmpty(_feature._exampleUrl)) {
            _playExample.setVisibility(View.GONE);
        } else {
            _playExample.setTextColor(buttonTextColor);
            _playExample.setBackgroundTintList(buttonColorStateList);
        }

        // record button ImageView
        _recordButton.setImageTintList(new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled },
                        new int[] { android.R.attr.state_pressed },
                        new int[] { android.R.attr.state_selected },
                        new int[] { } },
                new int[] {
                        _feature._buttonTextColor.getColorForState(
                                new int[] { -android.R.attr.state_enabled }, foregroundColor),
                        _feature._buttonTextColor.getColorForState(
                                new int[] {android.R.attr.state_pressed }, foregroundColor),
                        _feature._buttonTextColor.getColorForState(
                                new int[] {android.R.attr.state_selected }, foregroundColor),
                        foregroundColor } ));
        // The record icon tint above checks its states in order, first match winning, so disabled
        // beats pressed and pressed beats selected; each takes the button text colour for that
        // state or falls back to foregroundColor. The background ring is tinted flat with the
        // highlight colour.
        _recordButtonBackground.setImageTintList(ColorStateList.valueOf(highlightColor));

        _listView.setLayoutManager(new LinearLayoutManager(getContext()));
        _listView.setHasFixedSize(true);

        // The example button plays the feature's URL through startPlaying, which ends any
        // recording first.
        if (null != _playExample) {
            _playExample.setOnClickListener(b -> startPlaying(_feature._exampleUrl));
        }

        if (null != _recordButton) {
            // A single button toggles between starting and stopping, based on _isRecording.
            _recordButton.setOnClickListener(b -> {
                if (_isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            });
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission result callback only sets the flag; here the snackbar's action opens this
        // app's details page in system settings, in a new task kept out of history and recents.
        if (_wasPermissionDenied) {
            _wasPermissionDenied = false;
            if (getContext() != null) {
                final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + getContext().getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                  Intent.FLAG_ACTIVITY_NEW_TASK |
                                  Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        .addCategory(Intent.CATEGORY_DEFAULT);

                Snackbar.make(
                        _recordButton,
                        getString(R.string.feature_record_audio_no_permission_short,
                                  getString(R.string.app_name)),
                        Snackbar.LENGTH_LONG)
                        .setAction(R.string.feature_record_audio_permission_settings,
                                   b -> startActivity(i)).show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Order matters: stop the countdown, stop playback, let stopRecording finish the file and
        // reload the list, then release the recorder so the next startRecording creates a fresh
        // one.
        _handler.removeCallbacks(_countdownUpdate);
        if (_isPlaying) {
            audioManager.stop();
            _isPlaying = false;
        }
        stopRecording();
        if (_mediaRecorder != null) {
            _mediaRecorder.release();
            _mediaRecorder = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cleared so the fragment holds no views while its view is gone; a new onCreateView binds
        // them again.
        _title = null;
        _directions = null;
        _status = null;
        _disclaimer = null;
        _playExample = null;
        _listView = null;
        _recordButton = null;
        _recordButtonBackground = null;
    }

    @Override
    public Loader<List<RecordAudioFile>> onCreateLoader(int id, Bundle args) {
        return new RecordAudioFileLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<RecordAudioFile>> loader, List<RecordAudioFile> data) {
        // The adapter copies the list into its own items list and refreshes every row.
        adapter.setItems(data);
    }

    @Override
    public void onLoaderReset(Loader<List<RecordAudioFile>> loader) {
        // With a null list the adapter empties its items, leaving an empty list on screen.
        adapter.setItems(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty grantResults array, as for an interrupted request, counts as a denial; on a
        // grant, startRecording runs again and now passes the permission check.
        if (requestCode == PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                _wasPermissionDenied = true;
            }
        }
    }

    // Returns early without a context or activity. Without permission it shows a rationale dialog
    // whose positive button requests the permission, or it requests directly, then returns;
    // recording resumes from onRequestPermissionsResult.
    public void startRecording() {
        final Context c = getContext();
        final Activity a = getActivity();
        if (c == null || a == null) return;

        if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(a,
                                                                    Manifest.permission.RECORD_AUDIO)) {
                final AlertDialogFragment adf = AlertDialogFragment.newInstance(
                        null,
                        getString(R.string.feature_record_audio_no_permission,
                                  getString(R.string.app_name)),
                        true);
                adf.setListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton() {
                        requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, PERMISSION_REQUEST);
                    }

                    @Override
                    public void onAlertDialogNegativeButton() {}

                    @Override
                    public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
                        dialog.dismiss();
                    }
                });
                adf.show(getChildFragmentManager(), "permission rationale");
            } else {
                requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, PERMISSION_REQUEST);
            }
            return;
        }

        // Playback is stopped first so the microphone clip is not recorded alongside the player.
        audioManager.stop();
        _isPlaying = false;

        String outputFile = _filePath;
        //noinspection ResultOfMethodCallIgnored
        new File(outputFile).mkdirs();

        // The file name is the directory, a separator, the current time in FILE_DATE_FORMAT and
        // ".m4a", which the loader later parses back into the date.
        outputFile += File.separator +
                      FILE_DATE_FORMAT.format(new Date()) +
                      ".m4a";

        // MediaRecorder requires the audio source before the output format, and the format before
        // the encoder and output file, all before prepare; a recorder reused after stop() or
        // reset() is back in its initial state and accepts this sequence again.
        if (_mediaRecorder == null) _mediaRecorder = new MediaRecorder();
        _mediaRecorder.setAudioEncodingBitRate(64000);
        _mediaRecorder.setAudioSamplingRate(44100);
        _mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        _mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        _mediaRecorder.setOutputFile(outputFile);
        _mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // When prepare fails, the recorder is released and dropped so the next attempt builds a
        // new one; _isRecording stays false and an error dialog is shown.
        try {
            _mediaRecorder.prepare();
        } catch (Exception e) {
            Log.d(TAG, "Exception while preparing MediaRecorder: " + e.getMessage(), e);
            _mediaRecorder.release();
            _mediaRecorder = null;
            AlertDialogFragment.newInstance(0, R.string.feature_record_audio_error, false)
                    .show(getChildFragmentManager(), "alert");
            return;
        }

        _mediaRecorder.start();
        _isRecording = true;

        // Recording UI: the button shows its selected state, the list is hidden and the countdown
        // text takes its place.
        _recordButton.setSelected(true);
        _listView.setVisibility(View.GONE);
        _status.setVisibility(View.VISIBLE);
        _countdownTime = _feature._duration;
        // Posting at once shows the full duration right away; later ticks follow one second apart.
        _handler.post(_countdownUpdate);
    }

    // Ends any recording first. A URL starting with "http" is played as given; anything else is
    // treated as a local path and becomes a file: URI, which setPlayingUri can match to a row.
    public void startPlaying(String url) {
        stopRecording();
        Uri src = url.startsWith("http") ? Uri.parse(url) : Uri.fromFile(new File(url));
        audioManager.playFile(src, "Recorded Audio", null);
        _isPlaying = true;
    }

    // Returns at once when not recording, so repeat calls are harmless. It stops the countdown and
    // the recorder, resets a recorder that throws on stop, restores the list UI and restarts the
    // loader so the new file is listed.
    public void stopRecording() {
        if (!_isRecording) return;

        _isRecording = false;

        _handler.removeCallbacks(_countdownUpdate);
        try {
            _mediaRecorder.stop();
        } catch (RuntimeException e) {
            // no audio data was captured; the empty file is removed by the loader
            Log.w(TAG, "Exception while stopping MediaRecorder: " + e.getMessage(), e);
            _mediaRecorder.reset();
        }
        _status.setText("");

        _recordButton.setSelected(false);
        _listView.setVisibility(View.VISIBLE);
        _status.setVisibility(View.GONE);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
    }

    // Runs on a background thread and rebuilds the full list from the files on disk each time the
    // loader starts or restarts.
    public static class RecordAudioFileLoader
            extends CompleteAsyncTaskLoader<List<RecordAudioFile>> {

        public final Context _context;

        public RecordAudioFileLoader(FragmentActivity context) {
            super(context);
            _context = context;
        }

        @Override
        public List<RecordAudioFile> loadInBackground() {
            // Same folder rule as the fragment uses for _filePath, so it reads where recordings
            // are written.
            File dir = "mounted".equals(Environment.getExternalStorageState())
                       ? new File(_context.getExternalFilesDir(null), "RecordAudioFilesExternal")
                       : new File(_context.getFilesDir(), "RecordAudioFilesInternal");

            // listFiles returns null when the folder does not exist yet, for example before the
            // first recording, giving an empty list.
            File[] allFiles = dir.listFiles();
            if (null == allFiles) allFiles = new File[0];

            List<RecordAudioFile> files = new ArrayList<>(allFiles.length);

            for (File f : allFiles) {
                String dateText = f.getName();
                // Cuts the name at the first dot, so a name with a ".m4a" ending yields only the
                // timestamp part; a name without a dot is parsed whole.
                int index = dateText.indexOf(".");
                if (index >= 0) dateText = dateText.substring(0, index);

                Date date;
                try {
                    // Names that do not match FILE_DATE_FORMAT fall back to the file's
                    // last-modified time.
                    date = FILE_DATE_FORMAT.parse(dateText);
                } catch (ParseException e) {
                    Log.w("RecordAudioFileLoader", "ParseException getting date from file name: " + dateText, e);
                    date = new Date(f.lastModified());
                }

                // MediaPlayer.create returns null for a file it cannot open. The duration arrives
                // in milliseconds and integer division by 1000 truncates: 2500 ms gives 2 seconds,
                // while 900 ms gives 0.
                MediaPlayer mp = MediaPlayer.create(_context, Uri.fromFile(f));
                int duration = 0;
                if (null != mp) {
                    duration = mp.getDuration() / 1000;
                    mp.release();
                }

                // Files under one second, and unreadable ones, both come out as 0 and end up in
                // the else branch.
                if (duration > 0) {
                    files.add(new RecordAudioFile(f, duration, date));
                } else {
                    // no playable audio, so the file is removed
                    f.delete();
                }
            }

            // Sorted with RecordAudioFile.compareTo, newest first.
            Collections.sort(files);

            return files;
        }

    }

    // Positions come from the row holder at click time and index into the adapter's items.
    public interface RecordAudioListener {
        void onPreviewClick(View v, int position);
        void onSendClick(int position);
    }

    // Inner, not static, so it can reach the fragment's colours, audioManager, playback state and
    // _feature.
    public class RecordAudioAdapter extends RecyclerView.Adapter<RecordAudioHolder> {

        /**
         * Absolute path of the local file now playing, or null when nothing local plays;
         * onBindViewHolder compares each row's path against it.
         */
        public String playingFile;
        /**
         * Stays null until setItems first receives a non-null list.
         */
        public ArrayList<RecordAudioFile> items;
        public final SimpleDateFormat dateFormat =
                new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());

        public final RecordAudioListener listener = new RecordAudioListener() {
            @Override
            public void onPreviewClick(View v, int position) {
                // A selected preview button marks the row already playing, so a tap stops
                // playback; a tap on any other row plays that row's file.
                if (v.isSelected()) {
                    if (_isPlaying) {
                        audioManager.stop();
                        _isPlaying = false;
                    }
                } else {
                    startPlaying(items.get(position).filePath.getPath());
                }
            }

            @Override
            public void onSendClick(int position) {
                // Builds a content URI for the clip through FileProvider, returning early if there
                // is no context or the file is outside the provider's configured paths.
                final RecordAudioFile item = items.get(position);

                Uri attachmentUri;
                if (getContext() == null) {
                    Log.w(TAG, "Unable to get attachment URI: context is null");
                    return;
                }
                try {
                    //noinspection ConstantConditions
                    attachmentUri = FileProvider.getUriForFile(getContext(),
                                                               _contentAuthority,
                                                               item.filePath);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unable to get attachment URI: " + e.getMessage(), e);
                    return;
                }

                Log.d(TAG, "attachmentUri = " + attachmentUri.toString());

                // Sends as audio/mp4 and adds text, subject and recipients only when the feature
                // sets them; split breaks a comma-separated recipient string into one array entry
                // per comma and does not trim spaces.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("audio/mp4");

                if (!TextUtils.isEmpty(_feature._emailMessage))
                    sendIntent.putExtra(Intent.EXTRA_TEXT, _feature._emailMessage);
                if (!TextUtils.isEmpty(_feature._emailSubject))
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, _feature._emailSubject);
                if (!TextUtils.isEmpty(_feature._emailAddress))
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, _feature._emailAddress.split(","));

                sendIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                // Lets the receiving app read the content URI without holding its own storage
                // permission.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(sendIntent,
                                                   getString(R.string.feature_send_email_choose)));
            }
        };

        @NonNull
        @Override
        public RecordAudioHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every holder gets the same colours and the one shared listener defined above.
            return new RecordAudioHolder(LayoutInflater.from(parent.getContext())
                                                 .inflate(R.layout.record_audio_list_item,
                                                          parent,
                                                          false),
                                         highlightColor,
                                         _feature.getSettingStateListDrawable(),
                                         buttonColorStateList,
                                         buttonTextColor,
                                         listener);

        }

        @Override
        public void onBindViewHolder(@NonNull final RecordAudioHolder holder,
                                     final int position) {
            // Rows are named from their position plus one, so names renumber after a deletion or a
            // new recording.
            RecordAudioFile item = items.get(position);
            // show the item's position as its name
            String name = getString(R.string.feature_record_audio_item_name_format, position + 1);
            holder.name.setText(name);

            String duration = getString(R.string.feature_record_audio_item_duration_format,
                                        item.duration);
            holder.duration.setText(duration);

            String date = dateFormat.format(item.date);
            holder.date.setText(date);

            // A row shows as playing when its file's absolute path equals the path taken from the
            // playing file: URI.
            boolean playing = playingFile != null &&
                              playingFile.equals(item.filePath.getAbsolutePath());
            holder.previewButton.setSelected(playing);
        }

        @Override
        public int getItemCount() {
            // Zero rows until the loader has delivered a list.
            return items != null ? items.size() : 0;
        }

        /**
         * Reuses the existing list object when there is one, clearing it and copying in the new
         * items; a null argument empties it. Either way every row is refreshed.
         */
        private void setItems(List<RecordAudioFile> list) {
            if (items != null) {
                items.clear();
                if (list != null) {
                    items.addAll(list);
                }
            } else {
                if (list != null) items = new ArrayList<>(list);
            }
            notifyDataSetChanged();
        }

        /**
         * Only file: URIs with a path can mark a row; null, http or path-less URIs clear the mark.
         * Rows are rebound only when the playing path actually changes.
         */
        public void setPlayingUri(Uri uri) {
            if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
                if (playingFile != null) {
                    playingFile = null;
                    notifyDataSetChanged();
                }
                return;
            }

            if (!uri.getPath().equals(playingFile)) {
                playingFile = uri.getPath();
                notifyDataSetChanged();
            }
        }

    }

    // Raw Comparable: compareTo casts its argument, so comparing with any other type throws
    // ClassCastException.
    public static class RecordAudioFile implements Comparable {

        public final File filePath;
        public final int duration; // in seconds
        public final Date date;

        public RecordAudioFile(File filePath, int duration, Date date) {
            this.filePath = filePath;
            this.duration = duration;
            this.date = date;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            // Negating the date comparison reverses the order: a newer date against an older one
            // yields a negative result and sorts first.
            RecordAudioFile p = (RecordAudioFile) o;

            // sort most recent first
            return -date.compareTo(p.date);
        }

    }

    // Binds the row's views once and applies its colours; the click lambdas read getPosition() at
    // click time, so they use the row's current position rather than the one it had when built.
    public static class RecordAudioHolder extends RecyclerView.ViewHolder {

        @NonNull
        public final TextView name;
        @NonNull
        public final TextView duration;
        @NonNull
        public final TextView date;
        @NonNull
        public final ImageView previewButton;

        public RecordAudioHolder(@NonNull View v,
                                 @ColorInt int background,
                                 @NonNull StateListDrawable sendBackground,
                                 @NonNull ColorStateList backgroundTint,
                                 @NonNull ColorStateList sendTextColor,
                                 @Nullable RecordAudioListener listener) {
            super(v);

            this.name = v.findViewById(R.id.recordAudioItemName);
            this.duration = v.findViewById(R.id.recordAudioItemDuration);
            this.date = v.findViewById(R.id.recordAudioItemDate);
            this.previewButton = v.findViewById(R.id.button_record_audio_item_preview);
            TextView sendButton = v.findViewById(R.id.button_record_audio_item_send);

            // The row background takes the fragment's highlight colour, while the texts and
            // preview icon follow the button colour state list.
            v.setBackgroundColor(background);

            this.name.setTextColor(backgroundTint);
            this.duration.setTextColor(backgroundTint);
            this.date.setTextColor(backgroundTint);

            this.previewButton.setImageTintList(backgroundTint);

            sendButton.setTextColor(sendTextColor);

            //noinspection ConstantConditions
            sendButton.setBackground(sendBackground);

            // With a null listener the preview and send buttons get no click handlers.
            if (null != listener) {
                this.previewButton.setOnClickListener(
                        b -> listener.onPreviewClick(previewButton, getPosition()));
                sendButton.setOnClickListener(b -> listener.onSendClick(getPosition()));
            }
        }

    }

}
