/*
 * Builds a plain-text share intent from a Shareable and opens the system chooser from the given
 * activity. The text is formatted from the app name, the item's full message and its link. When
 * the item has no subject, a subject formatted with the app name is used instead.
 */
package com.quavaren.wallaby.util;

import android.content.Intent;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.Shareable;
import com.radio.station.WAVA.FM.R;

public class ShareUtil {

    public final FragmentActivity _activity;

    public ShareUtil(FragmentActivity activity) {
        _activity = activity;
    }

    public final void shareItem(Shareable item) {
        ShareCompat.IntentBuilder shareIntentBuilder = new ShareCompat.IntentBuilder(_activity)
                .setChooserTitle(R.string.share_chooser)
                .setType("text/plain");

        // getIntent returns the send intent with its MIME type already set, and the extras are
        // added to that intent.
        Intent chooserIntent = shareIntentBuilder.getIntent()
                .putExtra(Intent.EXTRA_TEXT, (CharSequence) _activity.getString(R.string.share_text_format, _activity.getString(R.string.app_name), item.getFullMessage(), item.getLink()))
                .putExtra(Intent.EXTRA_SUBJECT, item.getSubject() != null ? item.getSubject() : _activity.getString(R.string.share_email_subject_format, _activity.getString(R.string.app_name)));

        _activity.startActivity(Intent.createChooser(chooserIntent, _activity.getText(R.string.share_chooser)));
    }
}
