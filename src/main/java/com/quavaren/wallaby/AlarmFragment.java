/*
 * Builds the alarm settings screen from a parcelled Alarm feature and a list of AlarmAudio
 * choices, colors it with the feature's colors, and wires three tappable rows to a time picker, a
 * single-choice sound dialog and a multi-choice day dialog. Each change is written through
 * AlarmManager (setAlarmTime, setSound, setAlarmDay, setAlarmEnabled), and updateViews then
 * redraws from the manager's fields, so the manager holds the state and the views only mirror it.
 * The manager is created in onStart, so the pickers return early until it exists, and the view
 * fields cleared in onDestroyView are null-checked wherever they are used.
 */
package com.quavaren.wallaby;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.radio.station.WAVA.FM.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The ALARM feature: the alarm's switch, its time, the stream (or sound) it wakes with, and the days it repeats on.
 * AlarmManager keeps the settings and sets the system alarm; at that time AlarmReceiver plays the sound.
 * Arguments: "com.quavaren.wallaby.feature" (the Alarm) and "com.quavaren.wallaby.Streams" (the AlarmAudio choices).
 */
public class AlarmFragment extends Fragment {

    public static final String TAG = "AlarmFragment";

    /**
     * Read from the arguments and may be null; then default colors are used and the alarm label
     * keeps its inflated text.
     */
    public Alarm _feature;
    /**
     * Choices in dialog order: the argument streams first, then the feature's additional audio,
     * with no duplicates removed. The first entry becomes the sound when the alarm is turned on
     * without one.
     */
    public ArrayList<AlarmAudio> _sounds = new ArrayList<>();
    /**
     * Null until onStart; its fields (on flag, hour, minutes, sound, active days) are what every
     * view shows.
     */
    public AlarmManager _alarmManager;
    /**
     * Set only when the host implements EventTrackerInterface; while null, no alarm event is
     * logged.
     */
    public EventTrackerInterface _eventTracker;

    public ColorableSwitch _toggleButton;
    public TextView _alarmLabel;
    public TextView _timeLabel;
    public TextView _timeValue;
    public TextView _soundLabel;
    public TextView _soundValue;
    public TextView _repeatLabel;
    public TextView _repeatValue;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof EventTrackerInterface) {
            _eventTracker = (EventTrackerInterface) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without this class loader the bundle could not rebuild the app's own Parcelable
            // classes for the Alarm and the AlarmAudio list.
            args.setClassLoader(Alarm.class.getClassLoader());
            _feature = args.getParcelable("com.quavaren.wallaby.feature");
            ArrayList<AlarmAudio> streams = args.getParcelableArrayList("com.quavaren.wallaby.Streams");
            if (streams != null) {
                _sounds.addAll(streams);
            }
        }
        if (_feature != null && _feature._additionalAudio != null) {
            _sounds.addAll(_feature._additionalAudio);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarm, container, false);
        _toggleButton = view.findViewById(R.id.alarm_toggle_button);
        _alarmLabel = view.findViewById(R.id.alarm_alarm_label);
        _timeLabel = view.findViewById(R.id.alarm_time_label);
        _timeValue = view.findViewById(R.id.alarm_time_value);
        _soundLabel = view.findViewById(R.id.alarm_sound_label);
        _soundValue = view.findViewById(R.id.alarm_sound_value);
        _repeatLabel = view.findViewById(R.id.alarm_repeat_label);
        _repeatValue = view.findViewById(R.id.alarm_repeat_value);

        FeatureColors colors = _feature != null ? _feature._colors : null;
        // Defaults are black text on white; dividers take the normal button color, else the text
        // color.
        int foreground = colors != null && colors._foreground != null ? colors._foreground : Color.BLACK;
        int background = colors != null && colors._background != null ? colors._background : Color.WHITE;
        int divider = colors != null && colors._buttonNormal != null ? colors._buttonNormal : foreground;
        view.setBackgroundColor(background);
        for (TextView text : new TextView[]{_alarmLabel, _timeLabel, _timeValue, _soundLabel, _soundValue, _repeatLabel, _repeatValue}) {
            if (text != null) {
                text.setTextColor(foreground);
            }
        }
        for (int id : new int[]{R.id.alarm_divider_1, R.id.alarm_divider_2, R.id.alarm_divider_3, R.id.alarm_divider_4}) {
            View line = view.findViewById(id);
            if (line != null) {
                line.setBackgroundColor(divider);
            }
        }
        // Without feature colors the switch keeps its default look.
        if (colors != null) {
            _toggleButton.setColors(colors);
        }
        // The feature's name fills the label only when the layout left it empty.
        if (_alarmLabel != null && _feature != null && _alarmLabel.getText().length() == 0) {
            _alarmLabel.setText(_feature._name);
        }

        View timeContainer = view.findViewById(R.id.alarm_time_container);
        if (timeContainer != null) {
            timeContainer.setOnClickListener(v -> pickTime());
        }
        View soundContainer = view.findViewById(R.id.alarm_sound_container);
        if (soundContainer != null) {
            soundContainer.setOnClickListener(v -> pickSound());
        }
        View repeatContainer = view.findViewById(R.id.alarm_repeat_container);
        if (repeatContainer != null) {
            repeatContainer.setOnClickListener(v -> pickDays());
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read again: the alarm may have gone off and turned itself off since
        _alarmManager = new AlarmManager(requireContext());
        updateViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _toggleButton = null;
        _alarmLabel = null;
        _timeLabel = null;
        _timeValue = null;
        _soundLabel = null;
        _soundValue = null;
        _repeatLabel = null;
        _repeatValue = null;
    }

    public void updateViews() {
        if (_toggleButton == null || _alarmManager == null) {
            return;
        }
        // The listener is removed before setChecked, so showing the stored state does not call
        // setAlarmOn back; it is attached again right after.
        _toggleButton.setOnCheckedChangeListener(null);
        _toggleButton.setChecked(_alarmManager._isAlarmOn);
        _toggleButton.setOnCheckedChangeListener((button, isChecked) -> setAlarmOn(isChecked));

        if (_timeValue != null) {
            _timeValue.setText(DateFormat.getTimeFormat(requireContext()).format(alarmTime().getTime()));
        }
        if (_soundValue != null) {
            AlarmAudio sound = _alarmManager._sound;
            _soundValue.setText(sound != null ? sound.name : "");
        }
        if (_repeatValue != null) {
            // Short names are 1-based, with Sunday at index 1. For example, active days 1 and 5
            // read names 2 and 6, which in an English locale give "Mon, Fri".
            String[] dayNames = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
            StringBuilder days = new StringBuilder();
            for (int day = 0; day < 7; day++) {
                if (_alarmManager._alarmActiveDays.get(day)) {
                    if (days.length() > 0) {
                        days.append(", ");
                    }
                    // Calendar's days start at SUNDAY == 1; AlarmManager's at 0
                    days.append(dayNames[day + Calendar.SUNDAY]);
                }
            }
            // With no day active, a dash is shown instead of an empty value.
            _repeatValue.setText(days.length() > 0 ? days : "\u2014");
        }
    }

    /**
     * Today's date with the stored hour and minute; seconds stay as the current ones, which does
     * not matter here because it is only formatted as a time.
     */
    public Calendar alarmTime() {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, _alarmManager._alarmHour);
        time.set(Calendar.MINUTE, _alarmManager._alarmMinutes);
        return time;
    }

    /**
     * Runs from the switch. Turning on without a stored sound takes the first choice. The alarm
     * counts as set only when setAlarmEnabled returns true and the manager then reports it on;
     * only then is ALARM_SET logged, with the time zero-padded (7:05 becomes "07:05"). Turning the
     * alarm off is never logged.
     */
    public void setAlarmOn(boolean isOn) {
        if (isOn && _alarmManager._sound == null) {
            if (_sounds.isEmpty()) {
                Log.e(TAG, "setAlarmOn: no stream to wake with");
                // The tap has already flipped the switch, so redrawing puts it back to the stored
                // off state.
                updateViews();
                return;
            }
            _alarmManager.setSound(_sounds.get(0));
        }
        boolean isSet = _alarmManager.setAlarmEnabled(isOn) && _alarmManager._isAlarmOn;
        Log.d(TAG, "setAlarmOn: " + isOn + " -> " + isSet);
        if (isOn && isSet && _eventTracker != null) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET,
                    String.format(Locale.US, "%02d:%02d", _alarmManager._alarmHour, _alarmManager._alarmMinutes));
        }
        updateViews();
    }

    public void pickTime() {
        Context context = getContext();
        if (context == null || _alarmManager == null) {
            return;
        }
        // The dialog opens on the stored time and follows the device's 24-hour setting. Setting a
        // time stores it and redraws; cancelling changes nothing.
        new TimePickerDialog(context, (picker, hour, minute) -> {
            _alarmManager.setAlarmTime(hour, minute);
            updateViews();
        }, _alarmManager._alarmHour, _alarmManager._alarmMinutes, DateFormat.is24HourFormat(context)).show();
    }

    public void pickSound() {
        Context context = getContext();
        if (context == null || _alarmManager == null || _sounds.isEmpty()) {
            return;
        }
        String[] names = new String[_sounds.size()];
        // Stays -1, so no item is checked, when the stored sound matches no choice. Matching
        // compares id, isStream and link (null-safe) rather than identity, and when several
        // choices match, the last one is checked.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            AlarmAudio sound = _sounds.get(i);
            names[i] = sound.name;
            AlarmAudio current = _alarmManager._sound;
            if (current != null && current.id == sound.id && current.isStream == sound.isStream
                    && (current.link == null ? sound.link == null : current.link.equals(sound.link))) {
                checked = i;
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(labelText(_soundLabel))
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    // A choice is stored at once and the dialog closes; cancel leaves the stored
                    // sound as it was.
                    _alarmManager.setSound(_sounds.get(which));
                    updateViews();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void pickDays() {
        Context context = getContext();
        if (context == null || _alarmManager == null) {
            return;
        }
        // Full weekday names are also 1-based, so adding Calendar.SUNDAY maps AlarmManager's day 0
        // to Sunday.
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getWeekdays();
        String[] names = new String[7];
        // Working copy: the checkbox listener only edits this array, and only OK writes it back,
        // so cancelling discards every toggle.
        boolean[] checked = new boolean[7];
        for (int day = 0; day < 7; day++) {
            names[day] = weekdays[day + Calendar.SUNDAY];
            checked[day] = _alarmManager._alarmActiveDays.get(day);
        }
        new AlertDialog.Builder(context)
                .setTitle(labelText(_repeatLabel))
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (int day = 0; day < 7; day++) {
                        // Only days whose state changed are written, so unchanged days cause no
                        // setAlarmDay call.
                        if (_alarmManager._alarmActiveDays.get(day) != checked[day]) {
                            _alarmManager.setAlarmDay(day, checked[day]);
                        }
                    }
                    updateViews();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Returns null rather than empty text, so the dialog gets no title at all.
     */
    public static CharSequence labelText(TextView label) {
        return label != null && label.getText().length() > 0 ? label.getText() : null;
    }
}
