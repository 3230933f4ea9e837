/*
 * Shows a DatePickerDialog opened at the year, month and day kept in the fragment's arguments, and
 * passes the date the user sets to the listener.
 */
package com.talvetix.view;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/** A date picker starting at the given date (month 0-11); the date set goes to {@link #_listener}. */
public class DatePickerFragment extends DialogFragment {

    public interface DatePickerFragmentListener {
        void onDateSet(int year, int month, int day);
    }

    public DatePickerFragmentListener _listener;

    public static DatePickerFragment newInstance(int year, int month, int day) {
        Bundle args = new Bundle(3);
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The dialog's month is 0-11 both in and out, so a month from the listener can go straight
        // back into newInstance; the listener is read at tap time, so it may be set after the
        // dialog is made.
        return new DatePickerDialog(requireContext(), (view, year, month, day) -> {
            if (_listener != null) {
                _listener.onDateSet(year, month, day);
            }
        }, args.getInt("year"), args.getInt("month"), args.getInt("day"));
    }
}
