/*
 * Adds Jacapush push topics to the common settings screen. initializePush fetches the Jacapush
 * singleton and observes four values on the view's lifecycle: the topic list decides whether the
 * adapter shows the topics row, and the topic status, subscription status and last sync time feed
 * the row's status line. showPushSubscriptions either calls the adapter's showPushSubscriptions,
 * when _pushSubscriptionIndex is non-negative, or opens a multi-choice ListDialogFragment built
 * from a snapshot of the topics, and each checkbox change there subscribes or unsubscribes the
 * topic at that snapshot index. The status TextView arrives from the adapter through
 * connectStatusViewForSettingType and is dropped with the view.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.talvetix.view.ListDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app settings screen with Jacapush push messaging: the push topics the user subscribes to are offered once
 * they are loaded and push messages are on, and the topics row shows how their last update went.
 */
public class AppSettingsFragment extends AppSettingsCommonFragment implements
        ListDialogFragment.ListDialogFragmentMultiChoiceListener {

    private static final String TAG = "AppSettingsFragment";
    private static final String TOPICS_DIALOG_TAG = "topics";

    /**
     * Null when the feature offers no push messaging or subscriptions, or when Jacapush is not
     * initialized; every topic path checks it first.
     */
    public Jacapush _jacapush;
    /**
     * Latest topics observed from Jacapush; a null value is stored as an empty list, so this is
     * never null.
     */
    public List<Topic> _topics = new ArrayList<>(0);
    /** The topics as listed in the open topics dialog */
    public List<Topic> _dialogTopics;
    /**
     * These three hold the last observed values, with NONE or 0 standing in for null.
     */
    public Status _topicStatus = Status.NONE;
    public Status _subscriptionStatus = Status.NONE;
    public long _lastTopicSync;
    /** The status line of the topics row, while that row is shown */
    public TextView _statusView;

    @Override
    public void initializePush() {
        // Cleared first so that any early return leaves no instance from an earlier view.
        _jacapush = null;
        if (!_featureSupport.hasPushMessaging() || !_feature.hasSubscriptions(_featureSupport)) {
            return;
        }
        try {
            // Throws IllegalStateException when Jacapush has not been initialized; catching it
            // leaves the rest of the settings working without topics.
            _jacapush = Jacapush.getInstance();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Push messaging is not initialized: " + e.getMessage());
            return;
        }

        // getViewLifecycleOwner needs a created view, so this must run after onCreateView; the
        // observers end with the view and are added again on the next call.
        LifecycleOwner owner = getViewLifecycleOwner();
        _jacapush.getTopics().observe(owner, topics -> {
            // Each new topic list re-decides whether the row is shown and redraws the whole list.
            _topics = topics != null ? topics : new ArrayList<>(0);
            if (_adapter != null) {
                if (canShowPushSubscriptions()) {
                    _adapter.showPushSubscriptions();
                } else {
                    _adapter.hidePushSubscriptions();
                }
                _adapter.notifyDataSetChanged();
            }
        });
        _jacapush.getTopicStatus().observe(owner, status -> {
            _topicStatus = status != null ? status : Status.NONE;
            updateStatusView();
        });
        _jacapush.getSubscriptionStatus().observe(owner, status -> {
            _subscriptionStatus = status != null ? status : Status.NONE;
            updateStatusView();
        });
        _jacapush.getLastTopicSync().observe(owner, timestamp -> {
            _lastTopicSync = timestamp != null ? timestamp : 0L;
            updateStatusView();
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // a topics dialog brought back after a configuration change reports here again
        Fragment dialog = getChildFragmentManager().findFragmentByTag(TOPICS_DIALOG_TAG);
        if (dialog instanceof ListDialogFragment) {
            // A dialog restored by the fragment manager has lost its listener and the snapshot, so
            // both are set again, and the dialog's indexes are read against this fresh copy of the
            // topics. Without Jacapush, the restored dialog is dismissed.
            if (_jacapush != null) {
                _dialogTopics = new ArrayList<>(_topics);
                ((ListDialogFragment) dialog)._listener = this;
            } else {
                ((ListDialogFragment) dialog).dismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps status updates from writing to a view that no longer exists.
        _statusView = null;
    }

    /** The topics can be chosen: the feature offers them, push messages are on and there are topics. */
    @Override
    public boolean canShowPushSubscriptions() {
        // Combines the feature check with the user's push setting, so turning push messages off
        // hides the topics even after they have loaded.
        return _jacapush != null && _featureSupport.isPushMessagingEnabled()
                && _feature.hasSubscriptions(_featureSupport) && !_topics.isEmpty();
    }

    /**
     * Offers the topics: a hidden topics row is shown; from a shown row, the topics dialog opens, where each
     * choice updates the subscription.
     */
    @Override
    public void showPushSubscriptions() {
        if (!canShowPushSubscriptions() || _adapter == null) {
            return;
        }
        if (_adapter._pushSubscriptionIndex >= 0) {
            _adapter.showPushSubscriptions();
            _adapter.notifyDataSetChanged();
            return;
        }

        // Snapshot: the dialog reports indexes into the list it was built from, and this copy
        // keeps them valid even if _topics is replaced while it is open.
        _dialogTopics = new ArrayList<>(_topics);
        int size = _dialogTopics.size();
        String[] names = new String[size];
        boolean[] checked = new boolean[size];
        for (int i = 0; i < size; i++) {
            Topic topic = _dialogTopics.get(i);
            // An empty display name falls back to the topic's name.
            names[i] = !TextUtils.isEmpty(topic.getDisplayName()) ? topic.getDisplayName() : topic.getName();
            checked[i] = topic.isSubscribed();
        }
        ListDialogFragment dialog = ListDialogFragment.newInstance(
                R.string.feature_app_settings_name_push_subscriptions, names, checked);
        dialog._listener = this;
        // The tag lets onViewCreated find this dialog again after the fragment is recreated.
        dialog.show(getChildFragmentManager(), TOPICS_DIALOG_TAG);
    }

    @Override
    public void onListItemChecked(ListDialogFragment fragment, int index, boolean checked) {
        // Index checks guard against a snapshot that does not match the dialog's list.
        if (_jacapush == null || _dialogTopics == null || index < 0 || index >= _dialogTopics.size()) {
            return;
        }
        Topic topic = _dialogTopics.get(index);
        Log.d(TAG, "subscription " + topic.getTopicId() + ": " + checked);
        // Each toggle is sent at once; the dialog has no confirm step.
        _jacapush.updateSubscription(requireContext(), topic, checked);
    }

    @Override
    public void connectStatusViewForSettingType(TextView status, AppSettingsCommon.SettingType type) {
        // The adapter hands over a status view for each row it binds; only the topics-with-status
        // row's view is kept, and a kept view rebound to another row type is released, so later
        // updates do not write into that row.
        if (type == AppSettingsCommon.SettingType.PUSH_SUBSCRIPTIONS_WITH_STATUS) {
            _statusView = status;
            updateStatusView();
        } else if (status == _statusView) {
            _statusView = null;
        }
    }

    /** Shows on the topics row whether the topics are updating, failed to, or when they last did. */
    public void updateStatusView() {
        TextView status = _statusView;
        // isAdded is checked because getString and requireContext need the fragment to be
        // attached.
        if (status == null || !isAdded()) {
            return;
        }
        String text;
        // Loading takes precedence over error, and error over the sync time: topics in ERROR with
        // subscriptions LOADING still shows loading. With no sync time and neither state, the line
        // is hidden.
        if (_topicStatus == Status.LOADING || _subscriptionStatus == Status.LOADING) {
            text = getString(R.string.feature_app_settings_push_status_loading);
        } else if (_topicStatus == Status.ERROR || _subscriptionStatus == Status.ERROR) {
            text = getString(R.string.feature_app_settings_push_status_error);
        } else if (_lastTopicSync > 0) {
            text = getString(R.string.feature_app_settings_push_status_synced_format,
                    DateUtils.formatDateTime(requireContext(), _lastTopicSync,
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        } else {
            text = null;
        }
        status.setText(text);
        status.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
