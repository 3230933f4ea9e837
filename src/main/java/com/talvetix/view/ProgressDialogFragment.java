package com.talvetix.view;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A progress spinner shown while the app waits (e.g. for a sign-in); the code that shows it dismisses it. It can't be
 * cancelled unless setCancelable() is called.
 */
public class ProgressDialogFragment extends DialogFragment {

    public boolean _isIndeterminate = true;
    /** The dialog's bar, once the dialog is made. */
    public ProgressBar _progressBar;

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setCancelable(false);
        return fragment;
    }

    /** Lets the user cancel the dialog (back, tap outside). */
    public void setCancelable() {
        setCancelable(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        _progressBar = new ProgressBar(requireContext());
        _progressBar.setIndeterminate(_isIndeterminate);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        _progressBar.setPadding(padding, padding, padding, padding);
        return new AlertDialog.Builder(requireContext()).setView(_progressBar).create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _progressBar = null;
    }
}
