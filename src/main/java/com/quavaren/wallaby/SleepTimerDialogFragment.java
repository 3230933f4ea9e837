/*
 * Shows the sleep timer choices as a single-choice list with the stored choice checked, plus a
 * label with the time left before the stored expiry. Tapping a row passes its position to
 * SleepTimer.setSleepTimer and dismisses the dialog. Cancel and dismiss both notify the optional
 * close listener. updateTimeRemaining refreshes the label and posts _updateTimeRemainingRunnable
 * on the main-thread handler, and onDestroyView removes it. onAttach must run before
 * onCreateDialog, because it loads the preferences and format string that both need.
 */
package com.quavaren.wallaby;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.wallaby.feature.SleepTimer;
import com.radio.station.WAVA.FM.R;

import java.util.Locale;

public class SleepTimerDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    public SleepTimerDialogCloseListener _closeListener;
    /**
     * Tied to the main looper, so posted refreshes run on the UI thread where the views may be
     * touched.
     */
    public final Handler _handler = new Handler(Looper.getMainLooper());
    public ListView _listView;
    public SharedPreferences _mainSharedPreferences;
    public TextView _timeRemaining;
    public String _timeRemainingFormat;
    /**
     * Held in a final field so removeCallbacks gets the same instance that was posted.
     */
    public final VideoActivityLambda3 _updateTimeRemainingRunnable = new VideoActivityLambda3(9, this);

    public interface SleepTimerDialogCloseListener {
        void onSleepTimerDialogClose();
    }

    /**
     * Item ids are list positions, and the option array is fixed, so hasStableIds can report true
     * while the ListView tracks the checked row.
     */
    public static class CheckedItemAdapter extends ArrayAdapter<CharSequence> {
        @Override
        public final long getItemId(int i) {
            return (long) i;
        }

        @Override
        public final boolean hasStableIds() {
            return true;
        }

        public CheckedItemAdapter(Context context, int resource, int textViewResourceId, CharSequence[] objects) {
            super(context, resource, textViewResourceId, objects);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        this._mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this._timeRemainingFormat = getString(R.string.feature_sleep_timer_remaining_format);
    }

    /**
     * Runs for back press or a touch outside the dialog.
     */
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        SleepTimerDialogCloseListener sleepTimerDialogCloseListener = this._closeListener;
        if (sleepTimerDialogCloseListener != null) {
            sleepTimerDialogCloseListener.onSleepTimerDialogClose();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        Context context = builder.getContext();
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_sleep_timer, null);
        this._timeRemaining = inflate.findViewById(R.id.sleepTimerTimeRemaining);
        this._listView = inflate.findViewById(R.id.sleepTimerList);
        CheckedItemAdapter checkedItemAdapter = new CheckedItemAdapter(context, R.layout.sleep_timer_list_item, android.R.id.text1, getResources().getStringArray(R.array.feature_sleep_timer_options));
        // A missing setting reads as 0. Row 0 is also the row checked when no time remains.
        int sleepTimerSetting = this._mainSharedPreferences.getInt("com.quavaren.wallaby.SLEEP_TIMER_SETTING", 0);
        this._listView.setOnItemClickListener(this);
        // 1 is ListView.CHOICE_MODE_SINGLE, so checking one row unchecks the others.
        this._listView.setChoiceMode(1);
        this._listView.setAdapter(checkedItemAdapter);
        this._listView.setItemChecked(sleepTimerSetting, true);
        // Scrolls so the checked row is visible.
        this._listView.setSelection(sleepTimerSetting);
        // The views now exist, so the label can be filled and the first refresh posted.
        updateTimeRemaining();
        builder.setView(inflate);
        builder.setTitle(R.string.feature_sleep_timer_title);
        // No click listener is given; the button only closes the dialog, which still reaches
        // onDismiss.
        builder.setNegativeButton(R.string.feature_sleep_timer_close, null);
        return builder.create();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Stops a pending refresh from touching views that no longer exist.
        this._handler.removeCallbacks(this._updateTimeRemainingRunnable);
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        SleepTimerDialogCloseListener sleepTimerDialogCloseListener = this._closeListener;
        if (sleepTimerDialogCloseListener != null) {
            sleepTimerDialogCloseListener.onSleepTimerDialogClose();
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The row position goes through unchanged as the setting index.
        SleepTimer.setSleepTimer(requireContext(), this._mainSharedPreferences, i);
        dismiss();
    }

    /**
     * Example: an expiry 150,500 ms ahead gives 150 s, which shows 150/60 = 2 minutes and
     * refreshes in 60 s. 45,000 ms shows the under-a-minute text and refreshes in 1 s. An expiry 1
     * s past hides the label without resetting, while 2.5 s past also calls setSleepTimer with 0.
     */
    public final void updateTimeRemaining() {
        // Null until onCreateDialog has inflated the layout.
        if (this._timeRemaining != null) {
            Context context = getContext();
            SharedPreferences preferences = this._mainSharedPreferences;
            // With no stored expiry the difference is about minus the current time, so that case
            // is reset to 0 as expired.
            long remainingMillis = preferences.getLong("com.quavaren.wallaby.SLEEP_TIMER_EXPIRATION", 0L) - System.currentTimeMillis();
            int sleepTimerRemaining;
            if (remainingMillis > 0L) {
                // Integer division truncates, so 59,999 ms counts as 59 s.
                sleepTimerRemaining = (int) (remainingMillis / 1000L);
            } else {
                // An expired timer is switched off, once SleepTimerReceiver's alarm has had its time to stop playback
                if (remainingMillis <= -2000L) {
                    SleepTimer.setSleepTimer(context, preferences, 0);
                }
                sleepTimerRemaining = 0;
            }
            // No refresh is posted here, so the update chain ends until the dialog is created
            // again.
            if (sleepTimerRemaining == 0) {
                this._timeRemaining.setVisibility(View.GONE);
                this._listView.setItemChecked(0, true);
                this._listView.setSelection(0);
                return;
            }
            if (sleepTimerRemaining < 60) {
                this._timeRemaining.setText(R.string.feature_sleep_timer_remaining_less_than_one);
                this._handler.postDelayed(this._updateTimeRemainingRunnable, 1000);
            } else {
                // Minutes are truncated, so 119 s shows 1. Locale.US keeps the digits in ASCII.
                this._timeRemaining.setText(String.format(Locale.US, this._timeRemainingFormat, Integer.valueOf(sleepTimerRemaining / 60)));
                this._handler.postDelayed(this._updateTimeRemainingRunnable, 60000);
            }
        }
    }
}
