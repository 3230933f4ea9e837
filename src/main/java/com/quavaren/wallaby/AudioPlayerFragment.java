/*
 * Shows an audio player for one AudioPlayer feature: it inflates one of several layouts picked by
 * the feature's player size, wires the play, stream-select, favorite, share and custom buttons,
 * and mirrors the media service through an anonymous subclass of the app's own AudioManager whose
 * callbacks feed showPlaying, showStopped and onNewSong. A request to start playback goes through
 * playStream, which checks a registration play limit, may wait for a location permission or fix,
 * and then either hands the stream's preroll to PrerollManager or starts the stream. The preroll
 * paths resume the stream by calling playStream(false), directly or through playNoPreroll. The
 * chosen stream is saved per feature in shared preferences and restored in onAttach, and
 * checkMedia reconciles it with whatever the service is already playing once it connects. Embedded
 * Triton banners and an Ad Manager view cover the artwork when ad cues arrive for the matching
 * stream, and they are hidden again on a new song or a stop.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.data.StreamLocationParameters;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.util.PelrorioUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.radio.station.WAVA.FM.R;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.Interstitial;
import com.tritondigital.ads.SyncBannerView;
import com.tritondigital.util.LocationUtil;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The fragment implements the dialog, Volley, PrerollManager, Triton ad and PelrorioUtil listener
 * interfaces, so it passes itself as the callback target to each of those APIs. The hosting
 * activity must in turn implement the four interfaces that onAttach casts it to.
 */
public class AudioPlayerFragment extends FeatureContainerFragment
        implements ListDialogFragment.ListDialogFragmentListener,
        Response.Listener<String>, Response.ErrorListener, PrerollManager.PrerollListener,
        PrerollDialogFragment.PrerollDialogListener, Interstitial.InterstitialListener, BannerView.BannerListener,
        PelrorioUtil.PelrorioListener {

    private final static String TAG = "AudioPlayerFragment";
    /**
     * Request code passed to startActivityForResult by the three video preroll methods;
     * onActivityResult ignores results that carry any other code.
     */
    private final static int CODE_TRITON_AD_LAUNCH = 2115;

    /**
     * Set in onAttach from the feature's autoplay flag and the ALLOW_AUTOSTART preference.
     * selectStream starts playback while it is true, and it is cleared after a play attempt passes
     * the play limit, when checkMedia finds the service already playing, and when the user taps
     * stop.
     */
    public boolean _shouldAutoStart = false;
    /**
     * Lets onListItemSelected skip auto-starting on the first selection only; every later pick
     * from the stream list sets _shouldAutoStart before switching streams.
     */
    public boolean _firstLoad = true;
    /**
     * Index into _feature._streams. It stays 0 unless onAttach finds a saved stream id that
     * matches a stream, checkMedia matches the stream already playing, or selectStream is called.
     */
    public int _currentStreamIndex = 0;
    public SharedPreferences _sharedPreferences;
    public AudioPlayer _feature;
    /**
     * Null until selectStream or checkMedia picks a stream; several methods such as updateLastSong
     * and sendNowPlayingBroadcast dereference it without a check, so they must only run after a
     * stream is chosen.
     */
    public Stream _currentStream;
    /**
     * The song currently shown; showStopped and selectStream clear it, and the info, favorite and
     * share buttons do nothing while it is null.
     */
    public Song _lastSong;
    /**
     * checkedPlayLimit holds the last prompt's isPlayAllowed so the next playStream call skips
     * checkAndIncrementPlay; it is reset to false when a stream actually starts and is saved
     * across instance state. _playOnResume is consumed once in onResume.
     */
    public boolean _playOnResume, checkedPlayLimit;

    public ShareProvider _shareProvider;
    public VolleyProvider _volleyProvider;
    public SongManager _songManager;
    public EventTrackerInterface _eventTracker;
    public FeatureSupportInterface _featureSupportInterface;
    public RegistrationClient registrationClient;
    public ConnectivityManager _connectivityManager;
    public AudioManager _systemAudioManager;
    public com.quavaren.wallaby.util.AudioManager audioManager;

    /**
     * All view fields below are looked up in onCreateView and nulled in onDestroyView. A layout
     * may lack an id, so most uses check for null first, and callbacks treat a null _playButton as
     * no view being present.
     */
    public ColorableImageButton _playButton, _selectStreamButton, _shareButton, _favoriteButton;
    public NetworkImageView _image;
    public View _progress, _topOverlay, _bottomOverlay, _audioPlayer9Container, _audioPlayer100ImageContainer, _audioPlayer100ButtonContainer;
    public TextView _displayTextView, _audioPlayer100RecentlyPlayed;
    public FrameLayout _button1Container, _button2Container, _button3Container, _button4Container, _button5Container;
    public ShapeableImageView _audioPlayer100Image;
    public ImageView _audioPlayer10PlayButtonBackground;

    /**
     * Pixel size read from a dimension resource in onAttach; addButton uses it as both the width
     * and the height of each button it creates.
     */
    public int _buttonSize;

    /**
     * Built on the first select-stream tap from the names of _feature._streams in list order and
     * cached for later taps, so a dialog index maps directly to the same stream index.
     */
    public String[] _streamNames;

    /**
     * The in-flight album art lookup. It is cancelled on each new song, on stop and on destroy, so
     * only the latest lookup can update the art, and onResponse reads the song back from it.
     */
    public AlbumArtLinkRequest _artworkLinkRequest;
    public Interstitial _tritonInterstitial;
    /**
     * The embedded ad views exist only for layouts that embed ads; onCreateView finds them, and
     * onDestroy releases them.
     */
    public SyncBannerView _bannerEmbedAdView, _rectableEmbedAdView;
    /**
     * _embedAds is recomputed in onCreateView and is true only if at least one embedded ad view
     * was found, so ad cue callbacks return early otherwise. While _isInPreroll is true,
     * showStopped does nothing, so the preroll's own stop events don't clear the playing UI.
     * _tritonPrerollStarted is saved across instance state so onResume can resume the stream after
     * an interstitial.
     */
    public boolean _embedAds, _isInPreroll, _didStartPreroll, _tritonPrerollWasVideo, _tritonPrerollStarted;
    public AdManagerAdView _dfpAdView;
    public PelrorioUtil pelrorioUtil;
    /**
     * _confirmationLink is sent through PrerollManager.confirm when a preroll finishes and is then
     * cleared. _prerollButtonLink is opened when the video activity returns result 1.
     * _prerollAudioLink is the URL of the audio preroll, and onPlaybackStateChanged treats a
     * PREROLL-source state as this fragment's only when the service URL equals it.
     */
    public String _confirmationLink, _prerollButtonLink, _prerollAudioLink;
    public boolean _isPrerollButtonLinkExternal;
    /**
     * The preroll action dialog. It is dismissed when a new audio preroll replaces it, when the
     * audio preroll ends, or 15 seconds after it is shown when no audio preroll plays.
     */
    public PrerollDialogFragment _prerollDialogFragment;

    /**
     * The location permissions this app declares in its manifest, computed in onAttach; null means
     * none is declared, and playStream then skips the location step entirely.
     */
    public String[] locationPermission;
    /**
     * Created in onViewCreated only when some stream of the feature has location enabled;
     * continueLocationUpdate falls back to playing without location when it is null.
     */
    public FusedLocationProviderClient fusedLocationProviderClient;
    /**
     * The last location fix. Once it is set, playStream skips the location step, and
     * getLocationParams adds it to both starting and matching streams.
     */
    public LatLng locationLatLng;
    /**
     * Once true, playStream neither prompts for nor waits on location again. Every location
     * failure path sets it, and nothing in this class sets it back to false.
     */
    public boolean wasPermissionDenied = false;

    @Override
    public final int getContentAreaHeight() {
        View view = getView();
        return view != null ? view.getHeight() : 0;
    }

    /**
     * Runs on the main looper, so posted work touches views on the UI thread.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Auto-dismiss task for the preroll dialog. playAudioPreroll posts it with a 15-second delay
     * only when no audio preroll is playing, and onPrerollDialogClosed and onDestroy remove it.
     */
    public final Runnable _prerollRunnable = new Runnable() {
        @Override
        public void run() {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismiss();
                _prerollDialogFragment = null;
            }
        }
    };

    /**
     * Creates one custom button from its type code and adds it centered in the container. Unknown
     * type codes, and the voice type when the Google Assistant setting is off, return without
     * adding anything, which leaves the container empty.
     */
    public final void addButton(AudioPlayer.AudioPlayerButton button, FrameLayout container, FeatureColors colors) {
        // Create view for button and add it to the container
        final ColorableImageButton imageButton = new ColorableImageButton(getActivity(), null, 0);

        switch (button.type) {
            case 1: // Select stream
                // Icon codes 2 to 5 pick numbered variants of the select-stream drawable; any
                // other code, including 0 or 1, uses the default drawable.
                switch (button.icon) {
                    case 2:
                        imageButton.setImageResource(R.drawable.btn_select_stream_2);
                        break;
                    case 3:
                        imageButton.setImageResource(R.drawable.btn_select_stream_3);
                        break;
                    case 4:
                        imageButton.setImageResource(R.drawable.btn_select_stream_4);
                        break;
                    case 5:
                        imageButton.setImageResource(R.drawable.btn_select_stream_5);
                        break;
                    default:
                        imageButton.setImageResource(R.drawable.btn_select_stream);
                        break;
                }
                imageButton.setOnClickListener(_selectStreamClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_select_stream));
                break;
            case 2: // Buy song
                imageButton.setImageResource(R.drawable.btn_buy_song);
                imageButton.setOnClickListener(_buySongClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_buy));
                break;
            case 3: // Mute
                imageButton.setImageResource(R.drawable.btn_mute);
                imageButton.setOnClickListener(_muteClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_mute));
                // The mute button starts selected when the music stream is already muted, so its
                // state matches the system.
                imageButton.setSelected(_systemAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
                break;
            case 4: // Song info
                imageButton.setImageResource(R.drawable.btn_song_info);
                imageButton.setOnClickListener(_infoClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_info));
                break;
            case 5: // Voice
                // The voice button is shown only when this boolean resource is enabled.
                if (!getResources().getBoolean(R.bool.settings_google_assistant)) {
                    return;
                }

                imageButton.setImageResource(R.drawable.btn_voice);
                imageButton.setOnClickListener(_voiceClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_voice));
                break;
            default:
                return;
        }

        // Clear the background so the container background shows through
        imageButton.setBackground(null);
        // The colors come from the feature, so every added button uses the same palette as the
        // rest of the player.
        imageButton.setColors(colors);

        // Each button is a square of _buttonSize pixels, centered both ways in its container.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        container.addView(imageButton, layoutParams);
    }

    public final View.OnClickListener _selectStreamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The names are built once, here, on the first tap.
            if (_streamNames == null) {
                ArrayList<Stream> streams = _feature._streams;
                _streamNames = new String[streams.size()];
                for (int i = 0; i < _streamNames.length; i++) {
                    _streamNames[i] = streams.get(i)._name;
                }
            }

            ListDialogFragment dialogFragment =
                    ListDialogFragment.newInstance(R.string.feature_audio_player_select_stream,
                            _streamNames);
            // Setting the listener routes the chosen index to onListItemSelected, and that index
            // equals the position in _feature._streams.
            dialogFragment._listener = AudioPlayerFragment.this;
            dialogFragment.show(getChildFragmentManager(), "list");
        }
    };

    public final View.OnClickListener _buySongClickListener = v -> {
    };

    public final View.OnClickListener _muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new state is the inverse of the current mute state. For example, when the stream
            // is unmuted, isStreamMute returns false, so selected becomes true and the stream is
            // muted.
            boolean selected = !_systemAudioManager.isStreamMute(AudioManager.STREAM_MUSIC);
            v.setSelected(selected);
            _systemAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, selected);
        }
    };

    public final View.OnClickListener _voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onSearchRequested();
        }
    };

    public final View.OnClickListener _infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only while a song is known and the play button shows playing. The event is
            // logged only when the stream has a TuneGenie link, while the page opens whenever the
            // song has its own info link; the two checks are independent.
            if (_lastSong != null && _playButton.isSelected()) {
                if (_currentStream != null && !TextUtils.isEmpty(_currentStream._tuneGenieLink)) {
                    _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
                }

                if (!TextUtils.isEmpty(_lastSong._infoLink)) {
                    FeatureColors colors = _feature._colors;

                    // The page is opened in FragmentContainerActivity with the feature's
                    // background and foreground colors.
                    Bundle args = WebLinkFragment.createArguments(
                            colors._background, colors._foreground, _lastSong._infoLink);

                    Intent intent = FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * A null isMetered makes the method ask the connectivity manager at call time; otherwise the
     * caller's earlier reading is used. Metered networks are labelled Mobile Data and all others
     * WiFi, so a metered Wi-Fi network counts as Mobile Data. Nothing is logged while no stream is
     * selected.
     */
    public final void logStreamEvent(Boolean isMetered, boolean start) {
        if (_currentStream != null) {
            Boolean metered = isMetered == null ? _connectivityManager.isActiveNetworkMetered() : isMetered;
            EventTrackerInterface.EventType eventType =
                    start ? EventTrackerInterface.EventType.STREAM_START : EventTrackerInterface.EventType.STREAM_STOP;

            _eventTracker.logEvent(eventType, _currentStream._name, metered ? "Mobile Data" : "WiFi");
        }
    }

    // Permissions requests
    public final ActivityResultLauncher<String[]> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    result -> {
                        if (wasPermissionDenied) {
                            this.locationRequestActive = false;
                            playStream(this.locationCheckPreroll);
                        } else {
                            continueLocationUpdate();
                        }
                    });

    /**
     * Gets a single location fix before a stream starts. It checks the device location settings
     * first and requests updates only if they pass; every failure path clears
     * locationRequestActive and calls playStream with the saved preroll choice, so playback isn't
     * blocked.
     */
    public final void continueLocationUpdate() {
        if (fusedLocationProviderClient == null) {
            Log.d(TAG, "continueLocationUpdate with null location client");
            locationRequestActive = false;
            wasPermissionDenied = true;
            playStream(locationCheckPreroll);
            return;
        }
        // Removing the callback first keeps repeated calls from registering it twice.
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        // Asks for one balanced-power fix with a 500 ms interval; setMaxUpdates(1) ends the
        // request after the first result.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 500)
                .setMinUpdateIntervalMillis(500).setMaxUpdates(1).build();
        LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
        // The listener is tied to the activity, and the result of the settings check is read
        // through getResult, which throws ApiException when the settings are not satisfied.
        LocationServices.getSettingsClient(requireActivity()).checkLocationSettings(locationSettingsRequest).addOnCompleteListener(requireActivity(), task -> {
            try {
                task.getResult(ApiException.class);
                fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
            } catch (ApiException exception) {
                switch (exception.getStatusCode()) {
                    // Sets wasPermissionDenied before relaunching the permission request, so the
                    // launcher callback plays without location instead of coming back here.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.d(TAG, "location settings need changes");
                        try {
                            wasPermissionDenied = true;
                            requestPermissionLauncher.launch(locationPermission);
                        } catch (Throwable t) {
                            Log.e(TAG, "permission changes failed, playing without location");
                            locationRequestActive = false;
                            playStream(locationCheckPreroll);
                        }
                        break;
                    // The settings can't be changed on this device, so location is given up for
                    // the rest of the fragment's life.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.d(TAG, "location settings unavailable");
                        locationRequestActive = false;
                        wasPermissionDenied = true;
                        playStream(locationCheckPreroll);
                        break;
                }
            } catch (Throwable t) {
                Log.e(TAG, "Failure to get location settings");
                locationRequestActive = false;
                wasPermissionDenied = true;
                playStream(locationCheckPreroll);
            }
        });
    }

    /**
     * Holds playStream's checkPreroll argument across the asynchronous location request, so the
     * resumed call keeps the caller's preroll choice.
     */
    public boolean locationCheckPreroll = false;
    /**
     * True while playback waits on location; showPlaying then shows the connecting text instead of
     * buffering. Every exit from the location flow, and onStop, clears it.
     */
    public boolean locationRequestActive = false;

    public final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(@NonNull LocationResult locationResult) {
            Log.d(TAG, "onLocationResult: " + locationResult);
            // Only results that carry a last location count; empty results keep the request
            // waiting.
            if (locationResult.getLastLocation() != null) {
                Location loc = locationResult.getLastLocation();
                onLocationReceived(loc);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.d(TAG, "onLocationAvailability: " + locationAvailability);
            // Reports of unavailable location give up only while a request is still pending;
            // reports that arrive after the request has ended are ignored.
            if (!locationAvailability.isLocationAvailable()) {
                Log.d(TAG, "location unavailable");
                if (locationRequestActive) {
                    locationRequestActive = false;
                    wasPermissionDenied = true;
                    fusedLocationProviderClient.removeLocationUpdates(locationCallback);
                    playStream(locationCheckPreroll);
                }
            }
        }
    };

    /**
     * Stores the fix, stops updates and resumes playStream; because locationLatLng is now set,
     * that call skips the location step. The logged age is the number of milliseconds between now
     * and the fix's time.
     */
    public final void onLocationReceived(Location location) {
        Log.d(TAG, "Geolocation Result - Accuracy: " + location.getAccuracy()
                + ", Age: " + (System.currentTimeMillis() - location.getTime()));
        locationRequestActive = false;
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        locationLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        playStream(locationCheckPreroll);
    }

    @Override
    public final void onAttach(@NonNull Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);

        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            _featureSupportInterface = (FeatureSupportInterface) context;
            registrationClient = _featureSupportInterface.getRegistrationClient();
        } catch (ClassCastException e) {
            // The original cast exception is replaced by one that names the four required
            // interfaces.
            throw new ClassCastException(context + " must implement " +
                    "ShareProvider, VolleyProvider, FeatureSupportInterface, and EventTrackerInterface");
        }

        _songManager = SongManager.getInstance(context);
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.feature");

        _buttonSize = getResources().getDimensionPixelSize(R.dimen.feature_audio_player_button_size);

        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Both the feature's autoplay flag and the user preference, which defaults to true, must
        // be set for playback to start automatically.
        _shouldAutoStart = _feature._isAutoplay && _sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);

        if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
            int streamId = _sharedPreferences.getInt("com.quavaren.wallaby.LAST_STREAM_" + _feature._id, 0);

            if (streamId > 0) {
                ArrayList<Stream> streams = _feature._streams;
                for (int i = 0; i < streams.size(); i++) {
                    if (streamId == streams.get(i)._id) {
                        _currentStreamIndex = i;
                        break;
                    }
                }
            }
        }

        boolean hasFineLocationPermission = false;
        boolean hasCoarseLocationPermission = false;

        // Make sure location permissions exist in the manifest
        try {
            // Reads the permissions that the app's manifest requests; the loop stops early once
            // both location permissions are found.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionsList = info.requestedPermissions;

            if (permissionsList != null) {
                for (String permission : permissionsList) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        hasFineLocationPermission = true;
                    } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        hasCoarseLocationPermission = true;
                    }

                    if (hasFineLocationPermission && hasCoarseLocationPermission) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while checking for permissions: " + e.getMessage(), e);
        }

        // Final permissions check
        if (hasFineLocationPermission) {
            if (hasCoarseLocationPermission) {
                locationPermission = new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
            } else {
                locationPermission = new String[] { Manifest.permission.ACCESS_FINE_LOCATION};
            }
        } else if (hasCoarseLocationPermission) {
            locationPermission = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION};
        } else {
            locationPermission = null;
        }

        // Create audio manager to handle communication with media service
        audioManager = new com.quavaren.wallaby.util.AudioManager(context, this, true) {
            @Override
            public void onConnected() {
                // Syncs the UI with whatever the service is already doing as soon as the
                // connection is up.
                checkMedia();
            }

            @Override
            public void onNewSong(Song song) {
                String streamUrl = audioManager.getStreamUrl();
                if (streamUrl != null && _currentStream != null
                        && audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams(_currentStream))) {
                    AudioPlayerFragment.this.onNewSong(song);
                }
            }

            @Override
            public void onDfpAd(DfpAd dfpAd) {
                // An Ad Manager cue is used only when embedding is on, the ad view exists, the
                // stream matches, and both the ad unit and the size are present.
                if (!_embedAds) {
                    Log.d(TAG, "Received DFP Ad with embedded ads disabled.");
                    return;
                }

                String streamUrl = audioManager.getStreamUrl();
                if (_dfpAdView == null || streamUrl == null || _currentStream == null
                        || !audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams(_currentStream))) {
                    Log.d(TAG, "Received DFP Ad with no ad view");
                    return;
                }

                String adUnit = dfpAd._adUnit;
                String size = dfpAd._size;
                if (adUnit == null || size == null) {
                    Log.d(TAG, "Received DFP Ad with no adUnit");
                    return;
                }

                String cart = dfpAd._cart;
                Log.d(TAG, "Received DFP Ad: " + adUnit + ", " + size + ", " + cart);

                // The size string picks the ad size: "300, 250" gives a medium rectangle, "320,
                // 320" gives fluid, and any other value, for example "728, 90", falls back to a
                // banner.
                if ("300, 250".equals(size)) {
                    _dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                } else if ("320, 320".equals(size)) {
                    _dfpAdView.setAdSizes(AdSize.FLUID);
                } else {
                    _dfpAdView.setAdSizes(AdSize.BANNER);
                }

                _dfpAdView.setAdUnitId(adUnit);

                final AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

                // The cart value is sent as custom targeting only when it is non-empty; the ad
                // becomes visible later through _adListener.onAdLoaded.
                if (!TextUtils.isEmpty(cart)) {
                    builder.addCustomTargeting("cart", cart);
                }

                _dfpAdView.loadAd(builder.build());
            }

            @Override
            public void onTritonAd(Bundle cuePoint) {
                // A Triton cue is loaded into the banner view when the stream's sync size is
                // "banner" or "both", and into the rectangle view when it is "rectangle" or
                // "both"; with "both", each view that exists receives the same cue.
                if (!_embedAds) {
                    Log.d(TAG, "Received Triton Ad with embedded ads disabled.");
                    return;
                }

                String streamUrl = audioManager.getStreamUrl();
                if (streamUrl == null || _currentStream == null ||
                        !audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams(_currentStream))) {
                    Log.d(TAG, "Received Triton Ad with no current stream");
                    return;
                }

                Log.d(TAG, "Received Triton Ad");

                Stream.TritonValues tritonValues = _currentStream._tritonValues;

                if (_bannerEmbedAdView != null) {
                    String syncSize = tritonValues.syncSize;
                    if ("banner".equals(syncSize) || "both".equals(syncSize)) {
                        Log.d(TAG, "trying banner size");
                        _bannerEmbedAdView.loadCuePoint(cuePoint);
                    }
                }

                if (_rectableEmbedAdView != null) {
                    String syncSize = tritonValues.syncSize;
                    if ("rectangle".equals(syncSize) || "both".equals(syncSize)) {
                        Log.d(TAG, "trying rectangle size");
                        _rectableEmbedAdView.loadCuePoint(cuePoint);
                    }
                }
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Maps service states onto the UI. For the matching stream, playing and
                // buffering-like states also mark the preroll as started when one is active. For
                // another URL during a preroll, a STOPPED before any playing state only marks the
                // preroll as started, so the next STOPPED is treated as its end.
                String streamUrl = audioManager.getStreamUrl();
                // A preroll only counts if it is our own preroll link
                if (_currentStream == null || streamUrl == null
                        || (audioManager.mediaSource == com.quavaren.wallaby.util.AudioManager.MediaSource.PREROLL
                        && !streamUrl.equals(_prerollAudioLink))) {
                    showStopped();
                    return;
                }

                // Any state not listed in this switch, such as connecting, leaves the UI
                // unchanged.
                if (audioManager.isMatchingStream(_currentStream, streamUrl, getLocationParams(_currentStream))) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_PLAYING:
                            if (_isInPreroll) {
                                _didStartPreroll = true;
                            }
                            showPlaying(false);
                            break;
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            if (_isInPreroll) {
                                _didStartPreroll = true;
                            }
                            showPlaying(true);
                            break;
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                    }
                } else if (state == PlaybackStateCompat.STATE_STOPPED && _isInPreroll) {
                    // At the end of the preroll, the confirmation is sent, through the
                    // registration client when there is one, and the dialog is closed before the
                    // stream starts.
                    if (_didStartPreroll) {
                        PrerollManager.confirm(
                                registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
                                _volleyProvider.getRequestQueue());
                        _confirmationLink = null;

                        if (_prerollDialogFragment != null) {
                            _prerollDialogFragment.dismiss();
                            _prerollDialogFragment = null;
                        }

                        // playStream(false) clears _isInPreroll and skips the preroll check, and
                        // showPlaying(true) shows buffering until the stream reports playing.
                        AudioPlayerFragment.this.playStream(false);
                        showPlaying(true);
                    } else {
                        _didStartPreroll = true;
                    }

                } else {
                    showStopped();
                }
            }
        };
    }

    /**
     * Returns location parameters only when a fix exists and the stream has location enabled. The
     * same result is passed when starting and when matching a stream, so both sides see identical
     * parameters.
     */
    private StreamLocationParameters getLocationParams(Stream stream) {
        return locationLatLng != null && stream.isLocationEnabled
                ? new StreamLocationParameters(stream.latParam, stream.lonParam, locationLatLng) : null;
    }

    @Override
    @SuppressLint("MissingInflatedId")
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        int contentHeight = 0;
        switch (_feature._playerSize.ordinal()) {
            case 1:
                view = inflater.inflate(R.layout.fragment_audio_player_1, container, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.fragment_audio_player_2, container, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.fragment_audio_player_3, container, false);
                break;
            case 4:
                view = inflater.inflate(R.layout.fragment_audio_player_4, container, false);
                contentHeight = getResources().getDisplayMetrics().widthPixels;
                break;
            case 5:
                view = inflater.inflate(R.layout.fragment_audio_player_5, container, false);
                contentHeight = getResources().getDisplayMetrics().widthPixels - getResources().getDimensionPixelSize(R.dimen.feature_audio_player_rectangle_offset);
                break;
            case 6:
                view = inflater.inflate(R.layout.fragment_audio_player_6, container, false);
                contentHeight = getResources().getDisplayMetrics().widthPixels;
                break;
            case 7:
                view = inflater.inflate(R.layout.fragment_audio_player_7, container, false);
                break;
            case 8:
                view = inflater.inflate(R.layout.fragment_audio_player_8, container, false);
                break;
            case 9:
                view = inflater.inflate(R.layout.fragment_audio_player_9, container, false);
                break;
            case 10:
            case 11: {
                Resources resources = getResources();
                int width = resources.getDisplayMetrics().widthPixels;
                int divisor = resources.getDimensionPixelSize(R.dimen.feature_audio_player_v5_divisor);

                if (_feature._playerSize.ordinal() == 11) {
                    contentHeight = width * resources.getDimensionPixelSize(R.dimen.feature_audio_player_v5_large) / divisor;
                } else {
                    contentHeight = width * resources.getDimensionPixelSize(R.dimen.feature_audio_player_v5_medium) / divisor;
                }
                view = inflater.inflate(R.layout.fragment_audio_player_10, container, false);
                break;
            }
            case 12:
                view = inflater.inflate(R.layout.fragment_audio_player_12, container, false);
                break;
            case 13:
                view = inflater.inflate(R.layout.fragment_audio_player_100, container, false);
                break;
            default: {
                view = inflater.inflate(R.layout.fragment_audio_player_0, container, false);
            }
        }

        // Consumes every touch that reaches the root view, so taps on empty areas don't pass
        // through to whatever lies beneath the fragment.
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Set content view height
        if (contentHeight > 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();

            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight);
            } else {
                params.height = contentHeight;
            }

            view.setLayoutParams(params);
        }

        _displayTextView = view.findViewById(R.id.audioPlayerTextView);
        _playButton = view.findViewById(R.id.audioPlayerPlayButton);
        _progress = view.findViewById(R.id.audioPlayerProgress);
        _selectStreamButton = view.findViewById(R.id.audioPlayerSelectStreamButton);
        _favoriteButton = view.findViewById(R.id.audioPlayerFavoriteButton);
        _shareButton = view.findViewById(R.id.audioPlayerShareButton);

        _button1Container = view.findViewById(R.id.audioPlayerButton1);
        _button2Container = view.findViewById(R.id.audioPlayerButton2);
        _button3Container = view.findViewById(R.id.audioPlayerButton3);
        _button4Container = view.findViewById(R.id.audioPlayerButton4);
        _button5Container = view.findViewById(R.id.audioPlayerButton5);
        
        _image = view.findViewById(R.id.audioPlayerImage);
        _topOverlay = view.findViewById(R.id.audioPlayer34TopContainer);
        _bottomOverlay = view.findViewById(R.id.audioPlayer34BottomContainer);
        _audioPlayer9Container = view.findViewById(R.id.audioPlayer9Container);
        _audioPlayer10PlayButtonBackground = view.findViewById(R.id.audioPlayer10PlayButtonBackground);
        _audioPlayer100ImageContainer = view.findViewById(R.id.audioPlayer100ImageContainer);
        _audioPlayer100ButtonContainer = view.findViewById(R.id.audioPlayer100ButtonContainer);
        _audioPlayer100Image = view.findViewById(R.id.audioPlayer100Image);
        _audioPlayer100RecentlyPlayed = view.findViewById(R.id.audioPlayer100RecentlyPlayed);

        FeatureColors colors = _feature._colors;

        // Missing feature colors fall back to black text on a white background.
        int foregroundColor = colors._foreground != null ? colors._foreground : Color.BLACK;
        int backgroundColor = colors._background != null ? colors._background : Color.WHITE;
        ColorStateList buttonColorStateList = _feature.getSettingColorStateList("button_");

        AudioPlayer.PlayerSize size = _feature._playerSize;

        // Each group of sizes applies its own color scheme; the final else branch covers the sizes
        // that use the button's built-in color states.
        if (size == AudioPlayer.PlayerSize.SMALL_V5 ||
            size == AudioPlayer.PlayerSize.SMALL_V5_WITH_ALBUM_ART) {
            if (_audioPlayer9Container != null) {
                _audioPlayer9Container.setBackgroundColor(backgroundColor);
                view.setBackgroundColor(_feature.sectionPaddingColor);
            } else {
                view.setBackgroundColor(backgroundColor);
            }

            _playButton.setImageTintList(buttonColorStateList);
        } else if (size == AudioPlayer.PlayerSize.MEDIUM_V5
            || size == AudioPlayer.PlayerSize.LARGE_V5) {
            view.setBackgroundColor(backgroundColor);

            _displayTextView.setBackgroundColor(_feature.sectionPaddingColor);

            // A tinted image sits behind the play button when a play background color is set
            int playHexColor = this._feature.playBackgroundColor;

            // A play background color of 0 means none is set. The play icon is swapped to the
            // inner variant only when the layout has the background image behind it.
            if (playHexColor != 0) {
                if (_audioPlayer10PlayButtonBackground != null) {
                    _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                    _audioPlayer10PlayButtonBackground.setImageTintList(
                            ColorStateList.valueOf(playHexColor));
                    _playButton.setImageResource(R.drawable.fancy_inner_play_stop);
                }
            }

            _playButton.setImageTintList(buttonColorStateList);
        } else if (size == AudioPlayer.PlayerSize.FULL_SCREEN) {
            view.setBackgroundColor(backgroundColor);
            _displayTextView.setBackgroundColor(_feature.sectionPaddingColor);

            if (_audioPlayer100ImageContainer != null) {
                _audioPlayer100ImageContainer.setBackgroundColor(_feature.sectionPaddingColor);
            }

            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setStrokeColor(ColorStateList.valueOf(foregroundColor));
            }

            int playHexColor = this._feature.playBackgroundColor;

            if (playHexColor != 0) {
                if (_audioPlayer10PlayButtonBackground != null) {
                    _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                    _audioPlayer10PlayButtonBackground.setImageTintList(
                            ColorStateList.valueOf(playHexColor));
                    _playButton.setImageResource(R.drawable.fancy_inner_play_stop);
                }
            }

            _playButton.setImageTintList(buttonColorStateList);

            // Look for recently played feature
            RecentlyPlayed recentlyPlayed = null;
            FeatureSupportInterface support = _featureSupportInterface;
            if (support != null) {
                for (Feature feature : support.getFeaturesWithParent(_feature._id)) {
                    if (feature._type == Feature.FeatureType.RECENTLY_PLAYED && feature instanceof RecentlyPlayed) {
                        recentlyPlayed = (RecentlyPlayed) feature;
                        break;
                    }
                }
            }

            if (recentlyPlayed != null && _audioPlayer100RecentlyPlayed != null) {
                final RecentlyPlayed finalRecentlyPlayed = recentlyPlayed;

                _audioPlayer100RecentlyPlayed.setVisibility(View.VISIBLE);
                FeatureColors.setButtonColor(_audioPlayer100RecentlyPlayed, foregroundColor);

                _audioPlayer100RecentlyPlayed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFeatureContentFragment(RecentlyPlayedFragment.newInstance(finalRecentlyPlayed, false, true), finalRecentlyPlayed._detailDisplayType);
                    }
                });
            } else if (_audioPlayer100RecentlyPlayed != null) {
                _audioPlayer100RecentlyPlayed.setVisibility(View.GONE);
            }

            // The button row's height scales with the screen width using the same
            // ratio-over-divisor scheme as the content height.
            if (_audioPlayer100ButtonContainer != null) {
                Resources resources = getResources();
                int width = resources.getDisplayMetrics().widthPixels;
                int divisor = resources.getDimensionPixelSize(R.dimen.feature_audio_player_100_divisor);
                int height = width * resources.getDimensionPixelSize(R.dimen.feature_audio_player_100_buttons) / divisor;

                ViewGroup.LayoutParams params = _audioPlayer100ButtonContainer.getLayoutParams();

                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                } else {
                    params.height = height;
                }

                _audioPlayer100ButtonContainer.setLayoutParams(params);
            }
        } else {
            view.setBackgroundColor(backgroundColor);
            _playButton.setColors(colors);
        }

        // Set foreground colors on text
        _displayTextView.setTextColor(foregroundColor);

        // Set album art background color
        if (_image != null) {
            if (size == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP
                    || size == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP) {
                _image.setBackgroundColor(_feature._albumArtBackgroundColor);
            }
        }

        // Set up the embedded ad views
        if (_feature._embedAds) {
            // Ordinals 4, 6 and 13 set up the rectangle view and then fall through, so they also
            // get the banner and the Ad Manager view; ordinals 3, 5, 10 and 11 get only those two,
            // and other sizes get no embedded ads.
            switch (size.ordinal()) {
                case 4:
                case 6:
                case 13:
                    _rectableEmbedAdView = view.findViewById(R.id.audioPlayerRectangleEmbededAd);
                    if (_rectableEmbedAdView != null) {
                        Log.d(TAG, "init rectangle triton ad");
                        _rectableEmbedAdView.setListener(this);
                        _rectableEmbedAdView.setBannerSize(300, 250, 320, 250);
                    }
                case 3:
                case 5:
                case 10:
                case 11:
                    _bannerEmbedAdView = view.findViewById(R.id.audioPlayerBannerEmbededAd);
                    if (_bannerEmbedAdView != null) {
                        Log.d(TAG, "init banner triton ad");
                        _bannerEmbedAdView.setListener(this);
                        _bannerEmbedAdView.setBannerSize(320, 50, 300, 50);
                    }

                    _dfpAdViewContainer = view.findViewById(R.id.audioPlayerDfpAdContainer);
                    if (_dfpAdViewContainer != null) {
                        // The Ad Manager view is created in code inside the container; its size
                        // and ad unit are set later, for each cue, in onDfpAd.
                        _dfpAdView = new AdManagerAdView(_dfpAdViewContainer.getContext());
                        _dfpAdViewContainer.addView(_dfpAdView);
                        _dfpAdView.setAdListener(_adListener);
                    }

            }

            // Final check on embedding ads
            _embedAds = _bannerEmbedAdView != null || _rectableEmbedAdView != null || _dfpAdView != null;
        }


        ArrayList<AudioPlayer.AudioPlayerButton> buttons = _feature._buttons;
        int buttonCount = buttons.size();

        // Add buttons
        switch (size.ordinal()) {
            // Ordinals 3 and 4 tint their overlays and then fall through to the favorite, share
            // and button setup shared with ordinals 1, 5, 6, 7 and 8.
            case 3:
            case 4:
                if (_topOverlay != null) {
                    _topOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }

                if (_bottomOverlay != null) {
                    _bottomOverlay.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                }
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
                // INVISIBLE keeps a hidden button's space so the other button stays in place; GONE
                // removes both when neither feature is on.
                if (_feature._hasFavorite) {
                    // Show favorites selector
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }
                    if (_shareButton != null) {
                        if (_feature._hasShare) {
                            _shareButton.setColors(colors);
                        } else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (_feature._hasShare) {
                    // Show social share
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                } else {
                    // Hide social share
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }

                // With the play button centered, up to four buttons go into containers 2, 4, 5 and
                // 1, in that order; for example, three buttons fill 2, 4 and 5.
                if (_feature._isPlayButtonCentered) {
                    if (buttonCount > 0) {
                        addButton(buttons.get(0), _button2Container, colors);
                    }

                    if (buttonCount > 1) {
                        addButton(buttons.get(1), _button4Container, colors);
                    }

                    if (buttonCount > 2) {
                        addButton(buttons.get(2), _button5Container, colors);
                    }

                    if (buttonCount > 3) {
                        addButton(buttons.get(3), _button1Container, colors);
                    }
                } else if (_button3Container != null && _button1Container != null) {
                    // Swap the Button 3 layout params for Button 1, move the play button over
                    ViewGroup.LayoutParams button1Params = _button3Container.getLayoutParams();
                    ViewGroup.LayoutParams button3Params = _button1Container.getLayoutParams();

                    // Change button 3 to button 1
                    _button3Container.removeViewAt(0);
                    _button3Container.setLayoutParams(button3Params);

                    // Put play button on new button 1
                    _button1Container.addView(_playButton);
                    _button1Container.setLayoutParams(button1Params);

                    if (buttonCount > 0) {
                        addButton(buttons.get(0), _button2Container, colors);
                    }

                    if (buttonCount > 1) {
                        addButton(buttons.get(1), _button3Container, colors);
                    }

                    if (buttonCount > 2) {
                        addButton(buttons.get(2), _button4Container, colors);
                    }

                    if (buttonCount > 3) {
                        addButton(buttons.get(3), _button5Container, colors);
                    }
                }

                break;
            case 2:
                // Ordinal 2 uses the same favorite and share rules and places up to four buttons
                // in containers 1 to 4.
                if (_feature._hasFavorite) {
                    // Show favorites selector
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }
                    if (_shareButton != null) {
                        if (_feature._hasShare) {
                            _shareButton.setColors(colors);
                        } else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                } else if (_feature._hasShare) {
                    // Show social share
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                } else {
                    // Hide social share
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }
                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }

                if (buttonCount > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (buttonCount > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (buttonCount > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                }

                if (buttonCount > 3) {
                    addButton(buttons.get(3), _button4Container, colors);
                }

                break;
            case 9:
            case 12:
                // Ordinals 9 and 12 have three slots, so a fourth button is ignored.
                if (buttonCount > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (buttonCount > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (buttonCount > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                }

                break;
            case 10:
            case 11:
            case 13:
                // Unused slots 3 and 4 are removed from the layout; for example, with two buttons
                // both of those containers become GONE.
                if (buttonCount > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (buttonCount > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (buttonCount > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                } else if (_button3Container != null) {
                    _button3Container.setVisibility(View.GONE);
                }

                if (buttonCount > 3) {
                    addButton(buttons.get(3), _button4Container, colors);
                } else if (_button4Container != null) {
                    _button4Container.setVisibility(View.GONE);
                }

                break;
            default: {
                // The default layouts show only a voice button, and only if the feature defines
                // one.
                if (_button1Container != null) {
                    _button1Container.setVisibility(View.GONE);

                    // Show the voice button if the feature has one
                    for (AudioPlayer.AudioPlayerButton button : buttons) {
                        if (button.type == 5) {
                            _button1Container.setVisibility(View.VISIBLE);
                            addButton(button, _button1Container, colors);
                            break;
                        }
                    }
                }

                if (_selectStreamButton != null) {
                    // With a single stream there is nothing to choose, so the select button is
                    // removed.
                    if (_feature._streams.size() > 1) {
                        // Set button icon from the first select stream button
                        for (AudioPlayer.AudioPlayerButton button : buttons) {
                            if (button.type == 1) {
                                switch (button.icon) {
                                    case 2:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_2);
                                        break;
                                    case 3:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_3);
                                        break;
                                    case 4:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_4);
                                        break;
                                    case 5:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_5);
                                        break;
                                    default:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream);
                                }
                                break;
                            }
                        }

                        _selectStreamButton.setColors(colors);
                        _selectStreamButton.setOnClickListener(_selectStreamClickListener);
                    } else {
                        _selectStreamButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (_playButton != null) {
            _playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while stopped starts playback with the preroll check. A tap while
                    // connecting, during a preroll, or in a layout with no progress view calls
                    // playStream(false), which clears the preroll flags and starts the stream
                    // directly. Any other tap stops playback.
                    if (_playButton != null && !_playButton.isSelected()) {
                        // playStream() shows the location prompt if needed
                        AudioPlayerFragment.this.playStream(true);
                    } else if (_progress == null || _progress.isShown() || _isInPreroll){
                        // Canceling connecting or preroll
                        AudioPlayerFragment.this.playStream(false);
                    } else {
                        // Stop playing
                        audioManager.stop();
                        logStreamEvent(null, false);

                        showStopped();

                        // Stop auto-play (user must tap play button to restart)
                        _shouldAutoStart = false;
                    }
                }
            });
        }

        if (_favoriteButton != null) {
            _favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The favorite button does nothing but unselect itself unless a song is
                    // showing as playing and the fragment is attached.
                    if (_currentStream == null || _lastSong == null
                            || !_playButton.isSelected() || getActivity() == null) {
                        _favoriteButton.setSelected(false);
                        return;
                    }

                    v.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.bounce));

                    // Favorites membership is decided by SongManager's list, so the button toggles
                    // the song in or out and its selected state follows.
                    if (_songManager._favorites.contains(_lastSong)) {
                        _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_FAVORITE_REMOVE);

                        _songManager.removeFavorite(_lastSong);
                        _favoriteButton.setSelected(false);

                        Toast.makeText(getActivity(), getString(R.string.feature_audio_player_favorite_removed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_FAVORITE_ADD);

                        _songManager.addFavorite(_lastSong);
                        _favoriteButton.setSelected(true);

                        Toast.makeText(getActivity(), getString(R.string.feature_audio_player_favorite_added),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        if (_shareButton != null) {
            _shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing needs the same conditions as favoriting: a known song, the playing
                    // state and an attached activity.
                    if (_currentStream == null || _lastSong == null
                            || !_playButton.isSelected() || getActivity() == null) {
                        return;
                    }

                    // Share the song as RecentlyPlayedFragment does, with the app's store link
                    String byLine = _lastSong.getByLine(getString(R.string.feature_audio_player_song_name_format), Locale.getDefault());
                    _shareProvider.shareItem(new SimpleShareable(getString(R.string.feature_audio_player_share_song_format,
                            byLine, _currentStream._name), _shareProvider.getStoreUrl()));
                }
            });
        }

        return view;
    }

    @Override
    public final void onPrerollDialogClosed() {
        _handler.removeCallbacks(_prerollRunnable);

        // Start preroll and remove dialog
        _isInPreroll = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                audioManager.play();
            }
        });
    }

    @Override
    public final void playPelrorio() {
        if (pelrorioUtil != null) {
            pelrorioUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    public final AdListener _adListener = new AdListener() {
        // Maps the Ad Manager error code to a readable name for the log: codes 0 to 3 index this
        // array, so code 3 logs "no fill", while any larger code, such as 9, is logged as its
        // number.
        private final String[] errors = { "internal error", "invalid request", "network error", "no fill" };

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onDfpAdLoaded");

            _dfpAdViewContainer.setVisibility(View.VISIBLE);
            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setVisibility(View.INVISIBLE);
            } else if (_image != null) {
                _image.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            int errorCode = error.getCode();
            String s = errorCode < errors.length ? errors[errorCode] : String.valueOf(errorCode);
            Log.d(TAG, "onDfpAdFailedToLoad: " + error.getMessage() + " / " + s);
        }
    };

    @Override
    public final void onDestroy() {
        _handler.removeCallbacks(_prerollRunnable);

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (_tritonInterstitial != null) {
            _tritonInterstitial.release();
        }

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.release();
        }

        if (_rectableEmbedAdView != null) {
            _rectableEmbedAdView.release();
        }

        if (_dfpAdView != null) {
            _dfpAdView.destroy();
        }

        if (pelrorioUtil != null) {
            pelrorioUtil.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + ", " + resultCode + ", " + data);
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == CODE_TRITON_AD_LAUNCH) {
            Log.d(TAG, "back from video preroll with result " + resultCode);
            if (resultCode == 1) {
                // Open the preroll's button link if it exists
                if (!TextUtils.isEmpty(_prerollButtonLink)) {
                    if (MailTo.isMailTo(_prerollButtonLink)) {
                        MailTo parser = MailTo.parse(_prerollButtonLink);

                        // The mailto fields are copied into an ACTION_SEND intent; the recipient
                        // and cc are added only when present.
                        Intent mail = new Intent(Intent.ACTION_SEND);

                        if (parser.getTo() != null) {
                            mail.putExtra(Intent.EXTRA_EMAIL, new String[] { parser.getTo() });
                        }

                        mail.putExtra(Intent.EXTRA_TEXT, parser.getBody());
                        mail.putExtra(Intent.EXTRA_SUBJECT, parser.getSubject());

                        if (parser.getCc() != null) {
                            mail.putExtra(Intent.EXTRA_CC, new String[] { parser.getCc() });
                        }

                        mail.setType("message/rfc822");

                        try {
                            startActivity(mail);
                        } catch (ActivityNotFoundException e) {
                            // No app to handle the intent
                        }
                    } else if (_prerollButtonLink.startsWith("tel:")) {
                        Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(_prerollButtonLink));

                        try {
                            startActivity(phoneIntent);
                        } catch (ActivityNotFoundException e) {
                            // No app to handle the intent
                        }
                    } else {
                        // The type is guessed from the file extension; for example, a link ending
                        // in .mp4 maps to video/mp4 and plays in the app's video activity.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(_prerollButtonLink);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                        if (mimeType != null && mimeType.startsWith("video/")) {
                            // Video file extension will play with our video player activity
                            Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                            videoIntent.setData(Uri.parse(_prerollButtonLink));
                            startActivity(videoIntent);
                        } else if (mimeType != null && mimeType.startsWith("audio/")) {
                            // Open audio files with an external player
                            Intent audioIntent = new Intent(Intent.ACTION_VIEW);
                            audioIntent.setDataAndType(Uri.parse(_prerollButtonLink), Intent.normalizeMimeType(mimeType));

                            try {
                                startActivity(audioIntent);
                            } catch (ActivityNotFoundException e) {
                                // No app to handle the intent
                            }
                        } else {
                            // Other links are processed by the registration client and opened in the app or externally
                            String link = registrationClient != null ? registrationClient.processWebLink(_prerollButtonLink) : _prerollButtonLink;

                            // The check uses the raw link but opens the processed link. The
                            // comparison is case-insensitive, so an HTTPS link in upper case also
                            // opens in the app's web view unless it is marked external.
                            if (!_isPrerollButtonLinkExternal && _prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
                                FeatureColors colors = _feature._colors;

                                try {
                                    FeatureSupportInterface featureSupportInterface = (FeatureSupportInterface) requireActivity();
                                    featureSupportInterface.showFeatureContentFragment(
                                            WebLinkFragment.newInstance(colors._background, colors._foreground, link));
                                } catch (ClassCastException e) {
                                    throw new ClassCastException(requireActivity() + " must implement FeatureSupportInterface");
                                }
                            } else {
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

                                try {
                                    startActivity(linkIntent);
                                } catch (ActivityNotFoundException e) {
                                    AlertDialogFragment alertDialogFragment =
                                            AlertDialogFragment.newInstance(0, R.string.feature_banner_ad_no_activity, false);
                                    alertDialogFragment.show(getChildFragmentManager(), "alert");
                                }
                            }
                        }
                    }
                }

                // Cleared so a later video preroll without a link can't reopen this one.
                _prerollButtonLink = null;
            } else {
                PrerollManager.confirm(
                        registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
                        _volleyProvider.getRequestQueue());
                _confirmationLink = null;
            }

            // Both branches continue with the stream, and without a preroll, so the preroll isn't
            // repeated.
            playStream(false);
        }
    }

    // Match the running stream to one of the feature's streams, or select the saved stream
    public final void checkMedia() {
        // Returns while there is no view, since the method updates the play button and text.
        if (_playButton == null) {
            return;
        }

        // When the service is already playing, autostart is turned off and the feature stream
        // whose URL and location parameters match becomes current. When it is not playing, the
        // saved index is selected, which starts playback only if autostart or the playing state
        // allows it.
        if (audioManager.isPlaying()) {
            _shouldAutoStart = false;
            String streamUrl = audioManager.getStreamUrl();

            // Determine current stream
            ArrayList<Stream> streams = _feature._streams;
            for (int i = 0; i < streams.size(); i++) {
                Stream stream = streams.get(i);

                if (audioManager.isMatchingStream(stream, streamUrl, getLocationParams(stream))) {
                    _currentStreamIndex = i;
                    _currentStream = stream;

                    PlaybackStateCompat playbackState = audioManager.playbackState;
                    // A missing playback state counts as STATE_NONE, which is not buffering.
                    int state = playbackState != null ? playbackState.getState() : PlaybackStateCompat.STATE_NONE;
                    boolean buffering =
                            state == PlaybackStateCompat.STATE_FAST_FORWARDING ||
                            state == PlaybackStateCompat.STATE_REWINDING ||
                            state == PlaybackStateCompat.STATE_BUFFERING ||
                            state == PlaybackStateCompat.STATE_CONNECTING ||
                            state == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS ||
                            state == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT ||
                            state == PlaybackStateCompat.STATE_SKIPPING_TO_QUEUE_ITEM;


                    showPlaying(buffering);

                    if (!TextUtils.isEmpty(_currentStream._imageLink)) {
                        if (_audioPlayer100Image != null) {
                            Glide.with(this)
                                    .load(_currentStream._imageLink)
                                    .centerCrop()
                                    .into(_audioPlayer100Image);
                        } else if (_image != null) {
                            _image.setImageUrl(_currentStream._imageLink, _volleyProvider.getImageLoader());
                            _image.setScaleType(_currentStream._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                        }
                    }

                    // Replays the service's current song, so the display matches it right away.
                    Song song = audioManager.song;
                    if (song != null) {
                        onNewSong(song);
                    }

                    break;
                }
            }

            // Stream doesn't match any from the feature
            if (_currentStream == null) {
                selectStream(_currentStreamIndex);
            }
        } else {
            selectStream(_currentStreamIndex);
        }
    }

    @Override
    public final void onStop() {
        Log.d(TAG, "onStop tpr = " + _tritonPrerollStarted);
        super.onStop();
        _playButton.setSelected(false);

        // Stop all requests
        _volleyProvider.getRequestQueue().cancelAll(PrerollManager.REQUEST_TAG);
        locationRequestActive = false;
        if (fusedLocationProviderClient != null) {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public final void playXappPreroll() {
        playNoPreroll();
    }

    @Override
    public final void playVideoPreroll(String videoLink, String confirmationLink) {
        audioManager.stop();

        _confirmationLink = confirmationLink;

        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink), getContext(), VideoPlayerActivity.class);
        startActivityForResult(videoIntent, CODE_TRITON_AD_LAUNCH);
    }

    @Override
    public final void playVideoWithLinkPreroll(String videoLink, String link, String linkName, boolean isExternal) {
        audioManager.stop();

        _confirmationLink = null;
        _prerollButtonLink = link;
        _isPrerollButtonLinkExternal = isExternal;

        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink), getContext(), VideoPlayerActivity.class);
        videoIntent.putExtra("com.talvetix.BUTTON_TEXT", linkName);
        startActivityForResult(videoIntent, CODE_TRITON_AD_LAUNCH);
    }

    @Override
    public final void playDfpVideoPreroll(String videoLink) {
        audioManager.stop();

        _confirmationLink = null;

        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoLink), getContext(), VideoPlayerActivity.class);
        videoIntent.putExtra("com.talvetix.IS_DFP_AD", true);
        startActivityForResult(videoIntent, CODE_TRITON_AD_LAUNCH);
    }

    @Override
    public final void onPelrorioComplete(boolean b) {
        Log.d(TAG, "onPelrorioComplete success = " + b);
        playStream(false);
    }

    /**
     * Runs the start pipeline in order: play limit, then location, then preroll or the stream
     * itself. The location step and the preroll step return early and re-enter through callbacks,
     * so this method is called again with checkPreroll false once a preroll finishes. A play limit
     * prompt stops the pipeline until the user answers the dialog.
     */
    public final void playStream(boolean checkPreroll) {
        Log.d(TAG, "playStream: checkedPlayLimit = " + checkedPlayLimit + ", checkPreroll = " + checkPreroll);

        _tritonPrerollStarted = false;
        // The limit is checked only when this attempt hasn't already been cleared and a
        // registration client exists; a null prompt means playback may proceed.
        PlayLimitPrompt playLimitPrompt = checkedPlayLimit || registrationClient == null
                ? null : registrationClient.checkAndIncrementPlay(false);

        if (playLimitPrompt == null) {
            _isInPreroll = false;
            _prerollAudioLink = null;
            // Nulls make the broadcast fall back to the stream's playing text and image.
            sendNowPlayingBroadcast(null, null, null);

            // Determine whether the connection is fast enough for a preroll
            boolean isMetered = _connectivityManager.isActiveNetworkMetered();
            NetworkInfo activeNetwork = isMetered ? null : _connectivityManager.getActiveNetworkInfo();
            boolean fastNetwork;
            if (isMetered || activeNetwork == null || !activeNetwork.isConnected()) {
                fastNetwork = false;
            } else {
                switch (activeNetwork.getType()) {
                    case ConnectivityManager.TYPE_ETHERNET:
                    case ConnectivityManager.TYPE_WIMAX:
                    case ConnectivityManager.TYPE_WIFI:
                        fastNetwork = true;
                        break;
                    case ConnectivityManager.TYPE_MOBILE: {
                        switch (activeNetwork.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                fastNetwork = true;
                                break;
                            default:
                                fastNetwork = false;
                        }
                    }
                    // This break ends the outer switch after the mobile subtype check.
                    break;
                    default:
                        fastNetwork = false;
                }
            }

            // Check for geolocation permission
            if (locationPermission != null && locationLatLng == null && !wasPermissionDenied && _currentStream.isLocationEnabled) {
                Log.d(TAG, "in location permissions");

                boolean hasPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                // Without permission, the user is asked only when the stream wants a prompt;
                // without permission and without a prompt, playback goes on without location.
                if (!hasPermission && _currentStream.promptForLocation) {
                    locationCheckPreroll = checkPreroll;
                    locationRequestActive = true;
                    // With locationRequestActive set, showPlaying(true) shows the connecting text
                    // while the request runs.
                    showPlaying(true);
                    requestPermissionLauncher.launch(locationPermission);
                    // Continues in the permission request callback
                    return;
                } else if (hasPermission) {
                    // We have permission, but no location found yet.
                    // Get ours before playing the stream.
                    locationCheckPreroll = checkPreroll;
                    locationRequestActive = true;
                    showPlaying(true);
                    continueLocationUpdate();
                    // Wait for callback from location request
                    return;
                }
            }

            Preroll preroll;

            preroll = _currentStream._preroll;

            // A preroll runs only when the caller asked for one, the stream has one, and it isn't
            // Wi-Fi-only on a slow network; for example, a Wi-Fi-only preroll on a metered network
            // is skipped and the stream starts directly. PrerollManager answers through one of the
            // play methods of this class.
            if (checkPreroll && preroll != null && (!preroll._isWifiOnly || fastNetwork)) {
                Log.d(TAG, "in preroll");
                showPlaying(false);
                PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
            } else {
                // Resets the check so the next start counts against the play limit again.
                checkedPlayLimit = false;

                StreamLocationParameters locationParams = getLocationParams(_currentStream);
                // The quality comes from the STREAM_QUALITY preference, with "DEFAULT" when it is
                // unset, and it is parsed by enum name.
                audioManager.playStream(_feature, _currentStream, fastNetwork, AudioPlayer.StreamQuality.valueOf(_sharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", "DEFAULT")), locationParams);
                logStreamEvent(isMetered, true);
            }

            _shouldAutoStart = false;
        } else {
            // Remembering isPlayAllowed lets the call made from the dialog skip the limit check;
            // when play isn't allowed, no button starts the stream.
            checkedPlayLimit = playLimitPrompt.isPlayAllowed;

            Log.d(TAG, "playStream: playLimitPrompt isPlayAllowed = " + checkedPlayLimit);

            final String message = playLimitPrompt.message;
            final String signUpButton = playLimitPrompt.signUpButton;
            final String skipButton = playLimitPrompt.skipButton;

            final PlayLimitPrompt playLimitPromptFinal = playLimitPrompt;

            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(message, signUpButton, skipButton);
            alertDialogFragment._listener = new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton() {
                    // Sign Up
                    if (playLimitPromptFinal.isPlayAllowed) {
                        playStream(checkPreroll);
                    }

                    if (getContext() instanceof FeatureSupportInterface) {
                        // Sign up also opens the registration feature, but only when the context
                        // implements FeatureSupportInterface.
                        registrationClient.feature.onSelected(getContext(), (FeatureSupportInterface) getContext());
                    }
                }

                @Override
                public void onAlertDialogNeutralButton(AlertDialogFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onAlertDialogNegativeButton() {
                    // Skip
                    if (playLimitPromptFinal.isPlayAllowed) {
                        playStream(checkPreroll);
                    }
                }
            };
            alertDialogFragment._cancelListener = new AlertDialogFragment.AlertDialogFragmentCancelListener() {
                @Override
                public void onCanceled(AlertDialogFragment alertDialogFragment) {
                    if (playLimitPromptFinal.isPlayAllowed) {
                        playStream(checkPreroll);
                    }
                }
            };
            alertDialogFragment.show(getChildFragmentManager(), "alert");
        }
    }

    @Override
    public final void onBannerError(BannerView view, int error) {
        // A view that isn't the banner view is logged as the rectangle view.
        Log.d(TAG, "onBannerError: " + (view == _bannerEmbedAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(error));
    }

    @Override
    public final void onBannerLoaded(BannerView view) {
        Log.d(TAG, "onBannerLoaded: " + (view == _bannerEmbedAdView ? "banner" : "rectangle"));

        view.setVisibility(View.VISIBLE);

        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.INVISIBLE);
        } else if (_image != null) {
            _image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public final void onBannerCleared(BannerView view) {
        Log.d(TAG, "onBannerCleared: " + (view == _bannerEmbedAdView ? "banner" : "rectangle"));

        hideEmbededAds();
    }

    @Override
    public void onInterstitialShown(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialShown");
        _tritonPrerollStarted = true;
    }

    @Override
    public void onInterstitialClosed(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialClosed");

        if (_tritonPrerollStarted) {
            playStream(false);
        }
    }

    @Override
    public void onInterstitialError(Interstitial interstitial, int errorCode) {
        Log.d(TAG, "onInterstitialError: " + errorCode);
        _tritonPrerollStarted = false;
        playNoPreroll();
    }

    /**
     * Buffering shows the connecting text during a location wait, or the buffering text otherwise,
     * with the spinner visible. Otherwise it shows the song's by-line or the stream's playing text
     * and hides the spinner, but only when a stream is set.
     */
    public final void showPlaying(boolean buffering) {
        if (getActivity() == null || _playButton == null) {
            Log.d(TAG, "showPlaying: not running");
            return;
        }

        Log.d(TAG, "showPlaying: running");

        _playButton.setSelected(true);

        if (buffering) {
            if (locationRequestActive) {
                _displayTextView.setText(R.string.feature_audio_player_connecting);
            } else {
                _displayTextView.setText(R.string.feature_audio_player_buffering);
            }
            _progress.setVisibility(View.VISIBLE);
        } else if (_currentStream != null) {
            _displayTextView.setText(_lastSong == null ? _currentStream._playingDisplayText
                    : _lastSong.getByLine(getString(R.string.feature_audio_player_song_name_format), Locale.getDefault()));
            _progress.setVisibility(View.GONE);
        }
    }

    public final void showStopped() {
        // If we're in preroll, ignore this change
        if (_isInPreroll || _playButton == null) {
            return;
        }

        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        _playButton.setSelected(false);

        if (_currentStream != null) {
            // Restores the stream's own artwork in place of any album art.
            if (!TextUtils.isEmpty(_currentStream._imageLink)) {
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(_currentStream._imageLink)
                            .centerCrop()
                            .into(_audioPlayer100Image);
                } else if (_image != null) {
                    _image.setImageUrl(_currentStream._imageLink, _volleyProvider.getImageLoader());
                }
            }
            _displayTextView.setText(_currentStream._stoppedDisplayText);
        }

        _progress.setVisibility(View.GONE);

        _lastSong = null;

        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }
    }

    @Override
    public final void onListItemSelected(ListDialogFragment fragment, int index) {
        if (_firstLoad) {
            _firstLoad = false;
        } else {
            // Selections after the first one start playback
            _shouldAutoStart = true;
        }

        selectStream(index);
    }

    @Override
    public final void onResponse(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = _currentStream._imageLink;
        }

        if (_audioPlayer100Image != null) {
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .into(_audioPlayer100Image);
        } else if (_image != null) {
            _image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
        }

        Song song = _artworkLinkRequest._song;
        song._imageLink = imageUrl;

        updateLastSong(song);

        sendNowPlayingBroadcast(song._artistName, song._title, imageUrl);
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // Failures reuse the empty-URL path, so the stream's image is shown instead.
        Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    /**
     * Handles a new song from the service. A null song shows the stream's playing text. On streams
     * with album art, a song without an image link starts an asynchronous lookup, and its text
     * appears when onResponse runs. On streams without album art, the artwork view is left as it
     * is and only the text and broadcast change.
     */
    public final void onNewSong(Song song) {
        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (song == null) {
            showPlaying(false);
        } else if (_currentStream._hasAlbumArt) {
            if (TextUtils.isEmpty(song._imageLink)) {
                // The fragment is both the success and the error listener, so onResponse runs
                // either way.
                _artworkLinkRequest = new AlbumArtLinkRequest(requireContext(), song, this, this);
                _volleyProvider.getRequestQueue().add(_artworkLinkRequest);
            } else  {
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(song._imageLink)
                            .centerCrop()
                            .into(_audioPlayer100Image);
                } else if (_image != null) {
                    _image.setImageUrl(song._imageLink, _volleyProvider.getImageLoader());
                }

                updateLastSong(song);

                sendNowPlayingBroadcast(song._artistName, song._title, song._imageLink);
            }
        } else {
            if (TextUtils.isEmpty(song._imageLink)) {
                // The stream image becomes the song's image, so the broadcast and any stored copy
                // of the song have one.
                song._imageLink = _currentStream._imageLink;
            }
            updateLastSong(song);

            sendNowPlayingBroadcast(song._artistName, song._title, _currentStream._imageLink);
        }
    }

    /**
     * Builds the display text. Triton streams use "Artist - Title". Other streams use the stream's
     * delimiter and order; for example, a delimiter of "/" with title first gives "Title /
     * Artist". The small album art layout puts a line break between the parts instead, a missing
     * title shows only the artist, and a missing artist shows only the title.
     */
    public final void updateLastSong(Song song) {
        _lastSong = song;

        String artist = song._artistName;
        String title = song._title;

        String songName;

        if (!TextUtils.isEmpty(artist)) {
            if (!TextUtils.isEmpty(title)) {
                if (_currentStream._tritonValues != null) {
                    songName = artist + (_feature._playerSize == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " - ") + title;
                } else {
                    String delimiter = _feature._playerSize == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ?
                            "\n" : " " + _currentStream._metadataDelimiter + " ";

                    songName = _currentStream._isArtistFirst ? artist + delimiter + title : title + delimiter + artist;
                }
            } else {
                songName = artist;
            }
        } else {
            songName = title;
        }

        _displayTextView.setText(songName);

        if (_favoriteButton != null) {
            // The favorite button reflects whether this song is already in SongManager's
            // favorites.
            _favoriteButton.setSelected(_songManager._favorites.contains(song));
        }
    }

    /**
     * Sends the now-playing text and image, joining artist and title with a line break. For
     * example, artist "A" with an empty title sends "A"; when both are empty, the stream's playing
     * text is sent. An empty image falls back to the stream's image.
     */
    public final void sendNowPlayingBroadcast(String artistName, String title, String imageUrl) {
        String displayText;
        if (!TextUtils.isEmpty(artistName)) {
            if (!TextUtils.isEmpty(title)) {
                displayText = artistName + "\n" + title;
            } else {
                displayText = artistName;
            }
        } else if (!TextUtils.isEmpty(title)) {
            displayText = title;
        } else {
            displayText = _currentStream._playingDisplayText;
        }

        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = _currentStream._imageLink;
        }

        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                AudioPlayerFragment.class.getName(), getArguments(), displayText,
                _currentStream._stoppedDisplayText, imageUrl);
    }

    // Show a feature's content in the recently played container
    @Override
    public final void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType displayType) {
        // The replacement is added to the back stack, so Back removes it with the slide-down
        // animation. A FeatureWithNav fragment is made the primary navigation fragment, so its own
        // back stack is popped first.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(R.anim.slide_up_in, R.anim.hold, R.anim.hold, R.anim.slide_down_out);
        transaction.replace(R.id.audioPlayer100RecentlyPlayedContainer, fragment);
        if (fragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(fragment);
        }
        transaction.commit();
    }

    @Override
    public final void playTritonInterstitial() {
        Stream stream = _currentStream;
        Context context;

        if (stream == null || stream._tritonValues == null || (context = getContext()) == null) {
            playNoPreroll();
        } else {
            AdRequestBuilder tritonRequestBuilder = buildTritonAdRequestBuilder(true);

            if (tritonRequestBuilder == null) {
                playNoPreroll();
            } else {
                if (_tritonInterstitial == null) {
                    _tritonInterstitial = new Interstitial(context);
                    _tritonInterstitial.setListener(this);
                }
                _tritonInterstitial.load(tritonRequestBuilder.build());
            }
        }
    }

    @Override
    public final void playAudioPreroll(String link, String action, String confirmationLink, boolean isWarning) {
        _didStartPreroll = false;
        if (TextUtils.isEmpty(link)) {
            playNoPreroll();
        } else {
            _isInPreroll = true;
            _prerollAudioLink = link;
            audioManager.startPrerollStream(_feature, _currentStream, link);
        }

        _confirmationLink = confirmationLink;

        if (!TextUtils.isEmpty(action)) {
            // Dismiss if shown
            if (_prerollDialogFragment != null) {
                // Allows state loss because this can run after the activity's state has been
                // saved.
                _prerollDialogFragment.dismissAllowingStateLoss();
            }

            // Attempt to display and set listener
            if (isResumed()) {
                FeatureColors colors = _feature._colors;
                int background = colors._background == null ? Color.WHITE : colors._background;
                int foreground = colors._foreground == null ? Color.BLACK : colors._foreground;
                _prerollDialogFragment = PrerollDialogFragment.newInstance(background, foreground, action, isWarning);
                _prerollDialogFragment._listener = this;
                _prerollDialogFragment.show(getChildFragmentManager(), "preroll");
            } else {
                // Not resumed, so the dialog can't be shown
                _prerollDialogFragment = null;
            }

            if (!_isInPreroll) {
                _handler.postDelayed(_prerollRunnable, 15000);
            }
        }
    }

    @Override
    public final void playNoPreroll() {
        _didStartPreroll = false;
        _isInPreroll = false;
        playStream(false);
    }

    @Override
    public final void onPause() {
        Log.d(TAG, "onPause tpr = " + _tritonPrerollStarted);
        super.onPause();

        // Pause the ad views
        if (_bannerEmbedAdView != null && _bannerEmbedAdView.l != null) {
            // Each Triton view forwards the pause through its member only when that member is
            // non-null.
            _bannerEmbedAdView.l.onPause();
        }

        if (_rectableEmbedAdView != null && _rectableEmbedAdView.l != null) {
            _rectableEmbedAdView.l.onPause();
        }

        if (_dfpAdView != null) {
            _dfpAdView.pause();
        }
    }

    @Override
    public final void onResume() {
        Log.d(TAG, "onResume tpr = " + _tritonPrerollStarted);
        super.onResume();

        // Resume the ad views
        if (_bannerEmbedAdView != null && _bannerEmbedAdView.l != null) {
            _bannerEmbedAdView.l.onResume();
        }

        if (_rectableEmbedAdView != null && _rectableEmbedAdView.l != null) {
            _rectableEmbedAdView.l.onResume();
        }

        if (_dfpAdView != null) {
            _dfpAdView.resume();
        }

        // The flag is consumed once: it is cleared and autostart is set, and checkMedia runs
        // immediately only when the service is connected; otherwise onConnected runs it later.
        if (_playOnResume) {
            Log.d(TAG, "playOnResume true");
            _playOnResume = false;
            _shouldAutoStart = true;
            if (audioManager.connected) {
                checkMedia();
            }
        }

        // A started interstitial, for example one that was running when the fragment was
        // recreated, is treated as closed, so the stream resumes.
        if (_tritonPrerollStarted) {
            onInterstitialClosed(null);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("com.quavaren.wallaby.AudioPlayerFragment.CHECKED_PLAY_LIMIT", checkedPlayLimit);
        outState.putBoolean("com.quavaren.wallaby.AudioPlayerFragment.TRITON_PREROLL_STARTED", _tritonPrerollStarted);

        Log.d(TAG, "onSaveInstanceState: checkedPlayLimit = " + checkedPlayLimit + ",  tpr = " + _tritonPrerollStarted);
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The audio manager gets the advertising id and the store URL before any stream is
        // started.
        audioManager.advertisingId = _featureSupportInterface.getAdvertisingId();
        audioManager.setStoreUrl(_shareProvider.getStoreUrl());

        // Restore states for play limit checks and ad playing
        checkedPlayLimit = savedInstanceState != null && savedInstanceState.getBoolean("com.quavaren.wallaby.AudioPlayerFragment.CHECKED_PLAY_LIMIT");
        _tritonPrerollStarted = savedInstanceState != null && savedInstanceState.getBoolean("com.quavaren.wallaby.AudioPlayerFragment.TRITON_PREROLL_STARTED");

        Log.d(TAG, "onViewCreated: checkedPlayLimit = " + checkedPlayLimit + ", tpr = " + _tritonPrerollStarted);

        // The location client is created only when some stream uses location;
        // continueLocationUpdate handles the null case.
        if (_feature._streams.stream().anyMatch(stream -> stream.isLocationEnabled) && getActivity() != null) {
            FragmentActivity activity = getActivity();
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        _displayTextView = null;
        _playButton = null;
        _progress = null;
        _selectStreamButton = null;
        _favoriteButton = null;
        _shareButton = null;

        _button1Container = null;
        _button2Container = null;
        _button3Container = null;
        _button4Container = null;
        _button5Container = null;

        _image = null;

        _topOverlay = null;
        _bottomOverlay = null;
        _audioPlayer9Container = null;
        _audioPlayer10PlayButtonBackground = null;

        _audioPlayer100ImageContainer = null;
        _audioPlayer100ButtonContainer = null;
        _audioPlayer100Image = null;
        _audioPlayer100RecentlyPlayed = null;
    }

    /**
     * The index must be valid for _feature._streams. The method saves the stream's id under the
     * feature's key, clears the current song, shows the stream's artwork, and prepares
     * PelrorioUtil for preroll type 8. It then starts playback when autostart is on or the player
     * shows playing, and otherwise shows stopped.
     */
    public final void selectStream(int index) {
        _currentStreamIndex = index;

        _currentStream = _feature._streams.get(index);

        _sharedPreferences.edit().putInt("com.quavaren.wallaby.LAST_STREAM_" + _feature._id, _currentStream._id).apply();

        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }

        if (!TextUtils.isEmpty(_currentStream._imageLink)) {
            if (_audioPlayer100Image != null) {
                Glide.with(this)
                        .load(_currentStream._imageLink)
                        .centerCrop()
                        .into(_audioPlayer100Image);
            } else if (_image != null) {
                _image.setImageUrl(_currentStream._imageLink, _volleyProvider.getImageLoader());
                _image.setScaleType(_currentStream._isImageScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            }
        }

        Preroll preroll = _currentStream._preroll;

        // Preroll type 8 is Pelrorio
        if (preroll != null && preroll._type == 8) {
            if (pelrorioUtil == null && getContext() != null) {
                pelrorioUtil = new PelrorioUtil(getContext(), true, this);
            }

            if (pelrorioUtil != null) {
                pelrorioUtil.setSettings(_currentStream._preroll._pelrorioSettings);
            }
        }

        if (_shouldAutoStart || _playButton.isSelected()) {
            // The same playStream(true) runnable is handed to isSplashAdComplete, and playStream
            // is called here only when that method returns true.
            if (_featureSupportInterface.isSplashAdComplete(new Runnable() {
                @Override
                public void run() {
                    playStream(true);
                }
            })) {
                // playStream() checks the play limit, preroll and network type
                playStream(true);
            }
        } else {
            showStopped();
        }
    }

    /**
     * Hides every embedded ad view and shows the artwork again, preferring the full-screen image
     * when the layout has it.
     */
    public final void hideEmbededAds() {
        if (_rectableEmbedAdView != null) {
            _rectableEmbedAdView.setVisibility(View.GONE);
        }

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.setVisibility(View.GONE);
        }

        if (_dfpAdViewContainer != null) {
            _dfpAdViewContainer.setVisibility(View.GONE);
        }

        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.VISIBLE);
        } else if (_image != null) {
            _image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Found in onCreateView only for layouts that embed ads, and null otherwise; hideEmbededAds
     * and onAdLoaded use it.
     */
    public FrameLayout _dfpAdViewContainer;

    /**
     * Returns null, and records that the preroll wasn't video, when there is no stream, no Triton
     * configuration or no context. Otherwise it builds a preroll request for the on-demand
     * endpoint, adding the type, the ad kind and the station id as query parameters.
     */
    public final AdRequestBuilder buildTritonAdRequestBuilder(boolean isForVideo) {
        Stream stream = _currentStream;
        Context context = getContext();

        if (stream == null || stream._tritonValues == null || context == null) {
            _tritonPrerollWasVideo = false;
            return null;
        }

        _tritonPrerollWasVideo = isForVideo;

        Stream.TritonValues tritonValues = stream._tritonValues;
        AdRequestBuilder tritonRequestBuilder = new AdRequestBuilder(context);

        // The host comes from a format string resource filled with the stream's domain.
        String url = getString(R.string.feature_audio_player_triton_preroll_host_format, tritonValues.cmodDomain);

        if (!TextUtils.isEmpty(url)) {
            url = url.trim();
            if (!url.startsWith("http")) {
                url = "https://" + url;
            }
            int lastIndex = url.length() - 1;
            if (url.charAt(lastIndex) == '/') {
                url = url.substring(0, lastIndex);
            }

            if (url.endsWith("/ondemand")) {
                url = url + "/ars";
            }
            if (!url.endsWith("/ondemand/ars")) {
                if (!url.endsWith("/")) {
                    url += "/";
                }
                url += "ondemand/ars";
            }
        }

        tritonRequestBuilder.e = Uri.parse(url);
        tritonRequestBuilder.addQueryParameter("type", "preroll");
        // The ad kind is "video" for interstitial requests, which is how playTritonInterstitial
        // calls this method, and "audio" otherwise.
        tritonRequestBuilder.addQueryParameter("at", isForVideo ? "video" : "audio");
        tritonRequestBuilder.addQueryParameter("stid", tritonValues.tapId);
        // Enable location for the ad request when a location permission is granted
        if ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && !tritonRequestBuilder.c) {
            tritonRequestBuilder.c = true;
            LocationUtil.prefetchNetworkLocation(tritonRequestBuilder.b);
        }

        return tritonRequestBuilder;
    }
}
