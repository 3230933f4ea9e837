/*
 * Adds a player and per-episode downloads to the RSS episode list for an audio feed. onCreateView
 * wraps the inherited list in a vertical layout whose bottom FrameLayout holds the player child
 * fragment, which showPlayer either reuses or replaces. A selection passed in the arguments waits
 * in _pendingSelectedIndex until onListUpdated has items to show. Between onStart and onStop, when
 * the feature has downloads, the fragment binds to DownloadService and also listens for the
 * download-deleted local broadcast. The service callbacks keep _activeDownloads current, and
 * updateDownloadViews reads it to show either the download button or the progress ring. Taps on
 * the button or ring open dialogs that call DownloadManager, and the events that follow redraw the
 * affected rows.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A podcast (AudioRssFeed): RssFeedFragment's episode list, with downloads, and a player.
 * <p>
 * Choosing an episode plays it in the one-line AudioFeedPlayerFragment under the list, or, where the feature's
 * content display type is FULLSCREEN, in AudioFeedActivity. In a scroller, it opens the podcast's own screen
 * playing the chosen episode. Arguments: those of RssFeedFragment, and {@link #ARG_SELECTED_INDEX} (the episode
 * whose player to show, as the now playing broadcast reopens it) with {@link #ARG_PLAY_SELECTED} (play it).
 */
public class AudioRssFeedFragment extends RssFeedFragment implements DownloadService.DownloadServiceListener {

    public static final String TAG = "AudioRssFeedFragment";

    public static final String ARG_SELECTED_INDEX = "com.quavaren.wallaby.SELECTED_INDEX";
    public static final String ARG_PLAY_SELECTED = "com.quavaren.wallaby.PLAY_SELECTED";

    /**
     * The shared DownloadManager, fetched in onAttach; it holds each episode's download record
     * (file name, episode name, percent) and is asked again on every row redraw.
     */
    public DownloadManager _downloadManager;
    /**
     * The host activity when it implements EventTrackerInterface, else null; it is passed to
     * newDownload each time a download is started.
     */
    public EventTrackerInterface _eventTracker;
    /**
     * Non-null only while the service is connected, from onServiceConnected until onStop or a
     * disconnect.
     */
    public DownloadService _downloadService;
    /**
     * File names of the downloads now running or waiting. It starts empty, is replaced by the
     * service's own copy on connection, and is then kept current by the listener callbacks and the
     * deleted broadcast.
     */
    public Set<String> _activeDownloads = new ArraySet<>();
    /**
     * Hosts the player child fragment; null in a scroller and after onDestroyView, which
     * showPlayer and onListUpdated both check before using it.
     */
    public FrameLayout _playerContainer;
    /**
     * The episode index from the arguments, waiting for the list to load; -1 means nothing is
     * waiting.
     */
    public int _pendingSelectedIndex = -1;
    public boolean _pendingPlay;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _downloadManager = DownloadManager.getInstance(context);
        if (context instanceof EventTrackerInterface) {
            _eventTracker = (EventTrackerInterface) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments are read only on a fresh creation, so a recreated fragment does not select
        // and play the same episode a second time.
        if (savedInstanceState == null && args != null && args.containsKey(ARG_SELECTED_INDEX)) {
            _pendingSelectedIndex = args.getInt(ARG_SELECTED_INDEX);
            _pendingPlay = args.getBoolean(ARG_PLAY_SELECTED, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View list = super.onCreateView(inflater, container, savedInstanceState);
        // In a scroller, or when the inherited view is null, no player area is added and the list
        // is returned as it is.
        if (list == null || get_isInScroller()) {
            return list;
        }

        // The list, and the player under it once an episode is chosen
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A height of 0 with weight 1 gives the list all the height that the player, sized to its
        // content, leaves over.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        _playerContainer = new FrameLayout(inflater.getContext());
        // The id lets showPlayer find the current player in the child fragment manager and replace
        // it there.
        _playerContainer.setId(R.id.audioFeedActivityPlayerContainer);
        root.addView(_playerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference makes showPlayer and onListUpdated do nothing while there is no
        // view.
        _playerContainer = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getContext();
        // Binding and the receiver are set up only for features with downloads; onStop tests the
        // same condition to undo exactly these steps.
        if (context != null && get_feature() != null && get_feature()._hasDownload) {
            // BIND_AUTO_CREATE creates the service if it is not running, and
            // _downloadServiceConnection then receives its binder.
            context.bindService(new Intent(context, DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(context).registerReceiver(_downloadDeletedReceiver,
                    new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getContext();
        if (context != null && get_feature() != null && get_feature()._hasDownload) {
            // The listener is removed before unbinding so that the service stops calling back into
            // a stopped fragment.
            if (_downloadService != null) {
                _downloadService.removeListener(this);
                _downloadService = null;
            }
            context.unbindService(_downloadServiceConnection);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(_downloadDeletedReceiver);
        }
    }

    @NonNull
    @Override
    public ArrayList<FeedItem> getDownloads() {
        // Builds the downloads view from the download manager's records for this podcast, keeping
        // the order in which the manager returns them.
        ArrayList<FeedItem> episodes = new ArrayList<>();
        for (DownloadManager.Download download : _downloadManager.getDownloadsForPodcast((AudioRssFeed) get_feature())) {
            episodes.add(download.episode);
        }
        return episodes;
    }

    @Override
    public void onFeedItemClick(int position) {
        AudioRssFeed feature = (AudioRssFeed) get_feature();
        ArrayList<FeedItem> items = get_items();
        // A position outside the current list, for example from a stale row, is ignored.
        if (feature == null || items == null || position < 0 || position >= items.size()) {
            return;
        }
        // The cases are tried in order: single view mode uses the inherited behaviour, then a
        // fullscreen display type, then a scroller, and otherwise the inline player.
        if (get_isSingleViewMode()) {
            super.onFeedItemClick(position);
        } else if (feature._contentDisplayType == Feature.DetailDisplayType.FULLSCREEN) {
            showFullScreenPlayer(feature, items, position);
        } else if (get_isInScroller()) {
            // The podcast's own screen, playing the episode
            AudioRssFeedFragment fragment = new AudioRssFeedFragment();
            // The new fragment is not in a scroller, so it gets a player area. Its onCreate turns
            // ARG_SELECTED_INDEX and ARG_PLAY_SELECTED into a pending selection that plays once
            // its list loads.
            Bundle args = new Bundle(4);
            args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
            args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
            args.putInt(ARG_SELECTED_INDEX, position);
            args.putBoolean(ARG_PLAY_SELECTED, true);
            fragment.setArguments(args);
            get_featureSupport().showFeatureContentFragment(this, feature._contentDisplayType, fragment);
        } else {
            showPlayer(feature, items, position, true);
        }
    }

    /** Plays the episodes in AudioFeedActivity, which takes them from the application (too many for an intent). */
    public void showFullScreenPlayer(AudioRssFeed feature, ArrayList<FeedItem> items, int position) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        WallabyCommonApplication application = (WallabyCommonApplication) requireActivity().getApplication();
        // Copies the list into the application so AudioFeedActivity can read it there; only the
        // feature and the index travel in the intent's bundle.
        application._audioRssFeedItems = new ArrayList<>(items);
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.Feature", feature);
        args.putInt("com.quavaren.wallaby.SelectedIndex", position);
        startActivity(new Intent(context, AudioFeedActivity.class).putExtra("com.quavaren.wallaby.Items", args));
    }

    /** Shows the one-line player under the list with the episodes, at position. */
    public void showPlayer(AudioRssFeed feature, ArrayList<FeedItem> items, int position, boolean play) {
        // With no container (in a scroller or without a view), or when detached, there is nothing
        // to show the player in.
        if (_playerContainer == null || !isAdded()) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.audioFeedActivityPlayerContainer);
        if (current instanceof AudioFeedPlayerFragment) {
            AudioFeedPlayerFragment player = (AudioFeedPlayerFragment) current;
            AudioFeedPlayerFragment.FeedItemsViewModel model = player._feedItemsViewModel;
            // An existing player is only moved to the position when it holds an equal episode list
            // and still has a view. Otherwise a new player replaces it with the new list.
            if (model != null && items.equals(model.items) && player.getView() != null) {
                player.selectItem(position, play);
                return;
            }
        }
        Log.d(TAG, "showPlayer: " + position + " of " + items.size());
        AudioFeedPlayerFragment player = new AudioFeedPlayerFragment();
        // The player gets its own copy of the list, so later changes to this fragment's items do
        // not reach it.
        player.setArguments(AudioFeedPlayerFragment.makeArguments(feature, new ArrayList<>(items), position, false, play));
        fragmentManager.beginTransaction()
                .replace(R.id.audioFeedActivityPlayerContainer, player)
                .commit();
    }

    @Override
    public void onListUpdated() {
        super.onListUpdated();
        ArrayList<FeedItem> items = get_items();
        // Waits until the list has items and the player container exists; until then the index
        // stays pending for the next update.
        if (_pendingSelectedIndex >= 0 && _playerContainer != null && items != null && !items.isEmpty()) {
            // Clamps the index to the list: an index of 12 with 10 episodes shows episode 9, the
            // last one.
            int position = Math.min(_pendingSelectedIndex, items.size() - 1);
            // Cleared before showing, so that later list updates do not select and play the
            // episode again.
            _pendingSelectedIndex = -1;
            showPlayer((AudioRssFeed) get_feature(), items, position, _pendingPlay);
        }
    }

    /*
     * Downloads
     */

    @Override
    public void onDownloadClick(int position, boolean selected) {
        ArrayList<FeedItem> items = get_items();
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        FeedItem item = items.get(position);
        DownloadManager.Download download = _downloadManager.getDownload(item);
        // When the episode already has a download record, the tap asks to delete the download
        // instead of starting one.
        if (download != null) {
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(download.episodeName,
                    getString(R.string.audio_download_delete_confirmation), true);
            dialog.setListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton() {
                    // The download manager's broadcast redraws the list
                    _downloadManager.deleteDownload(download.fileName);
                }

                @Override
                public void onAlertDialogNegativeButton() {
                }

                @Override
                public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show(getChildFragmentManager(), "alert");
            return;
        }

        DialogFragment dialog;
        // The checks run in order (network, storage, then whether newDownload returned a
        // download), and the first one that fails picks the error dialog.
        if (!_downloadManager.isNetworkConnected()) {
            dialog = AlertDialogFragment.newInstance(0, R.string.audio_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            dialog = AlertDialogFragment.newInstance(0, R.string.audio_download_storage_unavailable, false);
        } else if (_downloadManager.newDownload((AudioRssFeed) get_feature(), item, _eventTracker) == null) {
            dialog = AlertDialogFragment.newInstance(0, R.string.audio_could_not_start_download, false);
        } else {
            dialog = null;
            // Redraws the row at once; when the service reports the start, the name joins
            // _activeDownloads and the row switches to the progress ring.
            notifyPositionChanged(position);
        }
        if (dialog != null) {
            dialog.show(getChildFragmentManager(), "alert");
        }
    }

    /** A download's progress ring was pressed: offer to cancel it. */
    @Override
    public void onClick(@NonNull ProgressRingController controller) {
        ArrayList<FeedItem> items = get_items();
        // The ring's tag holds its row position as an Integer; any other tag, or no list, ignores
        // the press.
        if (!(controller._tag instanceof Integer) || items == null) {
            return;
        }
        int position = (Integer) controller._tag;
        if (position < 0 || position >= items.size()) {
            return;
        }
        DownloadManager.Download download = _downloadManager.getDownload(items.get(position));
        if (download == null) {
            return;
        }
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(download.episodeName,
                getString(R.string.audio_download_cancel_confirmation), true);
        dialog.setListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton() {
                // The download manager's broadcast redraws the list
                _downloadManager.cancelDownload(download.fileName);
            }

            @Override
            public void onAlertDialogNegativeButton() {
            }

            @Override
            public void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
                dialog.dismiss();
            }
        });
        dialog.show(getChildFragmentManager(), "alert");
    }

    @Override
    public void updateAdapterViewForDownload(int position, @NonNull Holder holder) {
        // Both holder types lead to updateDownloadViews with the same three views.
        updateDownloadViews(position, holder.downloadButton, holder.downloadProgressContainer, holder.downloadProgressController);
    }

    @Override
    public void updateAdapterViewForDownload(int position, @NonNull ItemViewHolder holder) {
        updateDownloadViews(position, holder.getDownloadButton(), holder.getDownloadProgressContainer(), holder.getDownloadProgressController());
    }

    /** Shows an episode's download: the button (selected when downloaded), or the progress while it downloads. */
    public void updateDownloadViews(int position, ColorableImageButton button, View progressContainer, ProgressRingController controller) {
        ArrayList<FeedItem> items = get_items();
        if (items == null || position < 0 || position >= items.size()) {
            return;
        }
        DownloadManager.Download download = _downloadManager.getDownload(items.get(position));
        // A row shows progress only when it has a download record whose file name is in
        // _activeDownloads; a record with no active name counts as downloaded.
        boolean isDownloading = download != null && _activeDownloads.contains(download.fileName);
        // Without a progress controller, an active download falls back to showing the button.
        if (isDownloading && controller != null) {
            button.setVisibility(View.INVISIBLE);
            progressContainer.setVisibility(View.VISIBLE);
            // A negative percent, such as one not reported yet, is shown as 0.
            int percent = Math.max(0, download.percent);
            controller._progressBar.setProgress(percent);
            controller.updateLabel(percent);
        } else {
            button.setVisibility(View.VISIBLE);
            // The selected state marks a downloaded episode; with no record the button is plain.
            button.setSelected(download != null);
            if (progressContainer != null) {
                progressContainer.setVisibility(View.INVISIBLE);
            }
        }
    }

    /** Redraws the episode of a download; the downloads list is reloaded, as it may have changed. */
    public void onDownloadChanged(String fileName) {
        if (getView() == null) {
            return;
        }
        // In the downloads view the whole list is reloaded, because the set of downloads may have
        // changed; elsewhere only the matching row is redrawn.
        if (isShowingDownloads()) {
            update(false);
            return;
        }
        int position = positionOfDownload(fileName);
        if (position >= 0) {
            notifyPositionChanged(position);
        }
        if (get_adapter() != null) {
            get_adapter().notifyDataSetChanged();
        }
    }

    public boolean isShowingDownloads() {
        // The downloads view counts as shown when neither the All button nor the favorites button
        // is selected. It never counts as shown in a scroller or when there is no binding.
        if (get_isInScroller() || getBinding() == null || getBinding().rssFeedAllButton.isSelected()) {
            return false;
        }
        return get_favoritesButton() == null || !get_favoritesButton().isSelected();
    }

    /**
     * Linear search that returns the first row whose download record has this file name, or -1; it
     * costs one getDownload call per item.
     */
    public int positionOfDownload(String fileName) {
        List<FeedItem> items = get_items();
        if (items == null || fileName == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            DownloadManager.Download download = _downloadManager.getDownload(items.get(i));
            if (download != null && fileName.equals(download.fileName)) {
                return i;
            }
        }
        return -1;
    }

    public final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service runs in this process, so its binder is the LocalBinder and can be cast
            // to it.
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            // Takes the service's copy of the names, so changes made here do not touch the
            // service.
            _activeDownloads = _downloadService.getActiveDownloadFileNames();
            _downloadService.addListener(AudioRssFeedFragment.this);
            // Redraws each active download's row, so rows drawn before the connection now show
            // their progress.
            for (String fileName : new ArrayList<>(_activeDownloads)) {
                onDownloadChanged(fileName);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped; _activeDownloads keeps its last contents until the
            // next connection.
            _downloadService = null;
        }
    };

    public final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
            // The deleted file leaves the active set, so its row can no longer show progress.
            _activeDownloads.remove(fileName);
            if (isShowingDownloads()) {
                update(false);
            } else if (get_adapter() != null) {
                // The episode is no longer known to the download manager: redraw them all
                feedListChanged();
            }
        }
    };

    /**
     * Redraws every row in both the feed list adapter and get_adapter(), whichever of them exist.
     */
    public void feedListChanged() {
        if (getFeedListAdapter() != null) {
            getFeedListAdapter().notifyDataSetChanged();
        }
        if (get_adapter() != null) {
            get_adapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onFileDownloadStarted(String fileName) {
        _activeDownloads.add(fileName);
        onDownloadChanged(fileName);
    }

    @Override
    public void onFileProgressUpdate(int percent, String fileName) {
        // Stores the percent on the download record, which updateDownloadViews reads, and then
        // redraws only that row; file names with no row are ignored.
        int position = positionOfDownload(fileName);
        if (position >= 0) {
            DownloadManager.Download download = _downloadManager.getDownload(get_items().get(position));
            if (download != null) {
                download.percent = percent;
            }
            notifyPositionChanged(position);
        }
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        // Completion and cancellation both drop the name, so the row goes back to the button,
        // which is selected if a record remains.
        _activeDownloads.remove(fileName);
        onDownloadChanged(fileName);
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        _activeDownloads.remove(fileName);
        onDownloadChanged(fileName);
    }
}
