/*
 * Opens the user's choice of email app with a new message to _address, adding the subject and body
 * only when they are set.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.radio.station.WAVA.FM.R;

import java.util.List;

@SuppressLint("ParcelCreator")
public class SendEmail extends EmptyFeature {

    /**
     * The constructor does not set these fields; onSelected reads whatever values they hold when
     * it runs.
     */
    public String _address;
    public String _subject;
    public String _message;

    public SendEmail(final int id, final String name, final FeatureType type,
                     final DisplayType displayType, final String iconName, final List<String> children,
                     final String parentName, final int parentId, final DetailDisplayType detailDisplayType,
                     final int position, final JsonObject options) {
        super(id, name, type, displayType, iconName, children, parentName, parentId,
                detailDisplayType, position, options);

    }

    @Override
    public final void onSelected(Context context, FeatureSupportInterface activity) {
        // ACTION_SENDTO with a mailto: URI restricts matching apps to those that handle email
        // addresses; the address is appended as it stands, with no encoding.
        final Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _address));
        if (_subject != null) {
            i.putExtra(Intent.EXTRA_SUBJECT, _subject);
        }
        if (_message != null) {
            i.putExtra(Intent.EXTRA_TEXT, _message);
        }

        // Wrapping in createChooser shows the app picker on every selection, titled with a
        // localized string resource.
        context.startActivity(Intent.createChooser(i,
                context.getString(R.string.feature_send_email_choose)));

    }
}
