/*
 * Builds a dialog from the arguments stored by newInstance: a centred text in the given foreground
 * colour on the given background. It reports closing once, through onClosed. A warning gets an OK
 * button and ignores touches outside it. Otherwise a touch outside cancels it, and onCancel routes
 * that to onClosed too. The listener is either set directly or, if still null at attach, taken
 * from a parent fragment that implements the interface; _isClosed makes any later close path a
 * no-op.
 */
package com.quavaren.wallaby;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * The dialog shown with an audio preroll: the preroll's text in the player's colours. As a warning it asks first,
 * and the preroll plays once it is answered; otherwise it shows while the preroll plays, and the player dismisses it.
 * Either way, the listener hears when the listener closed it.
 */
public class PrerollDialogFragment extends DialogFragment {

    public static final String TAG = "PrerollDialogFragment";

    public static final String ARG_BACKGROUND = "com.quavaren.wallaby.Background";
    public static final String ARG_FOREGROUND = "com.quavaren.wallaby.Foreground";
    public static final String ARG_ACTION = "com.quavaren.wallaby.Action";
    public static final String ARG_IS_WARNING = "com.quavaren.wallaby.IsWarning";

    public interface PrerollDialogListener {
        /** The listener closed the dialog: the preroll may play. */
        void onPrerollDialogClosed();
    }

    /**
     * Set by the caller, or taken from the parent fragment in onAttach; a plain field, so a
     * re-created fragment starts with it null.
     */
    public PrerollDialogListener _listener;
    /**
     * Becomes true on the first close report and never resets, so later calls to onClosed do
     * nothing.
     */
    public boolean _isClosed;

    public static PrerollDialogFragment newInstance(int background, int foreground, String action, boolean isWarning) {
        PrerollDialogFragment fragment = new PrerollDialogFragment();
        Bundle args = new Bundle(4);
        args.putInt(ARG_BACKGROUND, background);
        args.putInt(ARG_FOREGROUND, foreground);
        args.putString(ARG_ACTION, action);
        args.putBoolean(ARG_IS_WARNING, isWarning);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // After a restart the player that showed it is the parent
        Fragment parent = getParentFragment();
        // Only fills an empty listener, so one set by the caller before attach is kept.
        if (_listener == null && parent instanceof PrerollDialogListener) {
            _listener = (PrerollDialogListener) parent;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int background = args.getInt(ARG_BACKGROUND);
        int foreground = args.getInt(ARG_FOREGROUND);
        boolean isWarning = args.getBoolean(ARG_IS_WARNING);

        Context context = requireContext();
        // 24 dp converted to pixels for the screen's density, e.g. 72 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        TextView message = new TextView(context);
        message.setText(args.getString(ARG_ACTION));
        message.setTextColor(foreground);
        message.setBackgroundColor(background);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.setPadding(padding, padding, padding, padding);

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(message);
        if (isWarning) {
            // Only warnings get a button; pressing it reports closing, and the dialog then
            // dismisses itself.
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> onClosed());
        }
        AlertDialog dialog = builder.create();
        // A warning must be answered, so outside touches don't cancel it; the back key can still
        // cancel, which reaches onCancel.
        dialog.setCanceledOnTouchOutside(!isWarning);
        if (dialog.getWindow() != null) {
            // Colours the window as well, so the frame around the text matches its background.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(background));
        }
        return dialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        onClosed();
    }

    /**
     * Reached from the OK button and from onCancel; the listener is told at most once per
     * instance.
     */
    public void onClosed() {
        if (_isClosed) {
            return;
        }
        _isClosed = true;
        Log.d(TAG, "onClosed");
        // With no listener the close is only recorded and logged.
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }
}
