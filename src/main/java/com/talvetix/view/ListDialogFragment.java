/*
 * Builds an AlertDialog from a title resource, item labels and optional checked states kept in the
 * fragment's arguments. Without checked states a tap reports the item's index to _listener; with
 * them each box change is written back to the array and reported as it happens, and OK just closes
 * the dialog.
 */
package com.talvetix.view;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A titled list to pick one item from; the pick goes to {@link #_listener}. Given checked states it is a
 * multi-choice list instead, each change going to the listener if it is a {@link ListDialogFragmentMultiChoiceListener}.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment fragment, int index);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        void onListItemChecked(ListDialogFragment fragment, int index, boolean checked);
    }

    public ListDialogFragmentListener _listener;

    public static ListDialogFragment newInstance(int titleId, String[] items) {
        return newInstance(titleId, items, null);
    }

    /**
     * A null checked is stored as is and chooses the single-pick list in onCreateDialog.
     */
    public static ListDialogFragment newInstance(int titleId, String[] items, boolean[] checked) {
        Bundle args = new Bundle(3);
        args.putInt("titleId", titleId);
        args.putStringArray("items", items);
        args.putBooleanArray("checked", checked);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        int titleId = args.getInt("titleId");
        // A titleId of 0 means the dialog has no title.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        String[] items = args.getStringArray("items");
        boolean[] checked = args.getBooleanArray("checked");
        if (checked == null) {
            builder.setItems(items, (dialog, which) -> {
                if (_listener != null) {
                    _listener.onListItemSelected(this, which);
                }
            });
        } else {
            builder.setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> {
                checked[which] = isChecked;
                // _listener is typed as the single-pick interface, so a multi-choice listener must
                // implement both interfaces; one that implements only ListDialogFragmentListener
                // gets no change events here.
                if (_listener instanceof ListDialogFragmentMultiChoiceListener) {
                    ((ListDialogFragmentMultiChoiceListener) _listener).onListItemChecked(this, which, isChecked);
                }
            });
            // With a null click listener, OK only closes the dialog, since every change was
            // already reported.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.create();
    }
}
