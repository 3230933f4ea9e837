package com.talvetix.view;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks for a line of text. Arguments (string resources): "title", "message", "pos" and "neg" (the buttons).
 * {@link #_configurator} sets up the text field (input type, first text); the positive button hands the text to
 * {@link #_listener}.
 */
public class TextDialogFragment extends DialogFragment {

    public interface TextDialogFragmentListener {
        void onTextDialogComplete(String text);
    }

    public interface TextDialogFragmentConfigurator {
        void configureEditText(EditText editText);
    }

    public TextDialogFragmentListener _listener;
    public TextDialogFragmentConfigurator _configurator;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        EditText editText = new EditText(requireContext());
        editText.setId(android.R.id.edit);
        editText.setSingleLine();
        if (_configurator != null) {
            _configurator.configureEditText(editText);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setView(editText);
        if (args.getInt("title") != 0) {
            builder.setTitle(args.getInt("title"));
        }
        if (args.getInt("message") != 0) {
            builder.setMessage(args.getInt("message"));
        }
        builder.setPositiveButton(args.getInt("pos", android.R.string.ok), (dialog, which) -> {
            if (_listener != null) {
                _listener.onTextDialogComplete(editText.getText().toString());
            }
        });
        builder.setNegativeButton(args.getInt("neg", android.R.string.cancel), null);
        return builder.create();
    }
}
