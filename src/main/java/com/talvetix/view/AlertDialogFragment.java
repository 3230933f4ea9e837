package com.talvetix.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with an OK button, and a Cancel button when asked for. The three-label form (a prompt) has the given
 * positive and negative buttons and a neutral Cancel button. The buttons' taps go to {@link #_listener}; a cancel
 * (back, tap outside) goes to {@link #_cancelListener}.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton();

        void onAlertDialogNegativeButton();

        default void onAlertDialogNeutralButton(AlertDialogFragment dialog) {
            dialog.dismiss();
        }
    }

    public interface AlertDialogFragmentCancelListener {
        void onCanceled(AlertDialogFragment dialog);
    }

    public AlertDialogFragmentListener _listener;
    public AlertDialogFragmentCancelListener _cancelListener;

    /** Title and message as string resources (0: none); hasCancel adds a Cancel (negative) button. */
    public static AlertDialogFragment newInstance(int titleId, int messageId, boolean hasCancel) {
        Bundle args = new Bundle(3);
        args.putInt("titleId", titleId);
        args.putInt("messageId", messageId);
        args.putBoolean("hasCancel", hasCancel);
        return newInstance(args);
    }

    /** Title (null: none) and message as text; hasCancel adds a Cancel (negative) button. */
    public static AlertDialogFragment newInstance(String title, String message, boolean hasCancel) {
        Bundle args = new Bundle(3);
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("hasCancel", hasCancel);
        return newInstance(args);
    }

    /** A prompt: the message with the positive and negative labels, and a neutral Cancel button. */
    public static AlertDialogFragment newInstance(String message, String positive, String negative) {
        Bundle args = new Bundle(3);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        return newInstance(args);
    }

    private static AlertDialogFragment newInstance(Bundle args) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setCancelListener(AlertDialogFragmentCancelListener listener) {
        _cancelListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        int titleId = args.getInt("titleId");
        builder.setTitle(titleId != 0 ? getText(titleId) : args.getString("title"));
        int messageId = args.getInt("messageId");
        builder.setMessage(messageId != 0 ? getText(messageId) : args.getString("message"));

        String positive = args.getString("positive");
        builder.setPositiveButton(positive != null ? positive : getText(android.R.string.ok), (dialog, which) -> {
            if (_listener != null) {
                _listener.onAlertDialogPositiveButton();
            }
        });
        String negative = args.getString("negative");
        if (negative != null || args.getBoolean("hasCancel")) {
            builder.setNegativeButton(negative != null ? negative : getText(android.R.string.cancel), (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNegativeButton();
                }
            });
        }
        if (positive != null) {
            builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onAlertDialogNeutralButton(this);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (_cancelListener != null) {
            _cancelListener.onCanceled(this);
        }
    }
}
