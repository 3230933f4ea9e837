/*
 * Shows one location from a directory, taking the LocationDirectory feature and the LocationItem
 * from the fragment arguments and styling every view with the feature's colours. Each optional
 * field is shown or hidden according to its XmlTagSettings. The phone text, website button and
 * directions button all route clicks to onClick, which builds a maps query for directions and
 * passes any other string tag to doLink. doLink chooses mail, dial, intent-URI or plain view
 * handling based on the link's form, and reports a missing handler with an alert dialog where it
 * chooses to.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.net.URISyntaxException;
import java.util.Locale;

public class LocationDetailFragment extends Fragment implements View.OnClickListener {
    /**
     * Read from the arguments in onCreateView; onClick depends on it for the directions
     * destination.
     */
    public LocationItem _locationItem;
    /**
     * Address text cached in onCreateView even when the address view is hidden, so directions can
     * still use it.
     */
    public String _addressString;

    @Override
    public void onClick(View view) {
        // The directions button is checked by id first because its tag is the LocationItem, not a
        // String.
        if (view.getId() == R.id.locationDetailDirectionsButton) {
            String destination;
            if (TextUtils.isEmpty(_addressString)) {
                LatLng location = _locationItem._location;
                // Locale.US keeps the decimal point a period in the coordinate pair, e.g.
                // "51.500000,-0.120000"; without a location the destination is empty.
                destination = location != null ? String.format(Locale.US, "%f,%f", location.latitude, location.longitude) : "";
            } else {
                // With an address the place name is prefixed, e.g. "Cafe, 1 Main St".
                destination = _locationItem._name + ", " + _addressString;
            }
            Uri uri = Uri.parse("http://maps.google.com/").buildUpon()
                    .appendQueryParameter("daddr", destination)
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.feature_web_link_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        } else if (view.getTag() instanceof String) {
            // The phone view carries a "tel:" string and the website button the item's link; a
            // null link fails the instanceof check and nothing happens.
            String link = (String) view.getTag();
            if (!TextUtils.isEmpty(link)) {
                doLink(link);
            }
        }
    }

    public void doLink(String link) {
        // Mail links are sent as a message with recipient, subject, body and cc taken from the
        // mailto fields.
        if (MailTo.isMailTo(link)) {
            MailTo mt = MailTo.parse(link);
            Intent i = new Intent(Intent.ACTION_SEND);

            if (mt.getTo() != null)
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
            i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
            i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
            if (mt.getCc() != null)
                i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
            // This MIME type limits the chooser to apps that handle email messages.
            i.setType("message/rfc822");
            try {
                startActivity(i);
            } catch (android.content.ActivityNotFoundException ex) {
                // No email client available; ignore.
            }
        } else if (link.startsWith("tel:")) {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(0, R.string.feature_call_phone_number_no_dial, false).show(getChildFragmentManager(), "alert");
            }
        } else if (link.startsWith("intent:")) {
            try {
                Intent intent = Intent.parseUri(link, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // The parsed intent is limited to browsable activities and loses any explicit
                    // component or selector, so it resolves only through its action and data.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Forward to the fallback url.
                        if (intent.hasExtra("browser_fallback_url")) {
                            // The fallback URL goes through doLink again, so it may itself be a
                            // mail, phone or web link.
                            doLink(intent.getStringExtra("browser_fallback_url"));
                        }
                    }
                }
            } catch (URISyntaxException ignored) {
            }
        } else {
            // Any other link is opened with ACTION_VIEW, typically in a browser.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                AlertDialogFragment.newInstance(0, R.string.feature_web_link_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The feature and item are both required; without them the fragment fails as soon as its
        // view is created.
        if (args == null) {
            throw new IllegalArgumentException("Missing data.");
        }
        LocationDirectory feature = args.getParcelable("feature");
        _locationItem = args.getParcelable("item");
        if (feature == null || _locationItem == null) {
            throw new IllegalArgumentException("Missing data.");
        }
        FeatureColors colors = feature._colors;
        int foreground = colors._foreground;

        View view = inflater.inflate(R.layout.fragment_location_detail, container, false);
        view.setBackgroundColor(colors._background);

        XmlTagSettings nameTag = feature._nameTag;
        // The name always appears in the main name view; the second name view is shown only when
        // the name tag settings allow it.
        CharSequence name = XmlTagSettings.textValue(nameTag, _locationItem._name);
        TextView nameView = view.findViewById(R.id.locationDetailName);
        nameView.setTextColor(foreground);
        nameView.setText(name);
        TextView name2View = view.findViewById(R.id.locationDetailName2);
        if (XmlTagSettings.useTag(nameTag, false)) {
            name2View.setTextColor(foreground);
            name2View.setText(name);
        } else {
            name2View.setVisibility(View.GONE);
        }

        view.findViewById(R.id.locationDetailDivider).setBackgroundColor(foreground);

        TextView distanceView = view.findViewById(R.id.locationDetailDistance);
        distanceView.setTextColor(foreground);
        if (feature._isMiles) {
            // Distance is divided by 1609.34 for miles or by 1000 for kilometres, e.g. 3218.68
            // gives 2.00 miles or 3.22 km.
            distanceView.setText(getString(R.string.feature_location_directory_distance_miles_format, _locationItem._distance / 1609.34f));
        } else {
            distanceView.setText(getString(R.string.feature_location_directory_distance_kilometers_format, _locationItem._distance / 1000.0f));
        }

        NetworkImageView imageView = view.findViewById(R.id.locationDetailImage);
        String imageLink;
        // The link is read only when the image tag is enabled, because of short-circuit
        // evaluation; an empty link also hides the image.
        if (!XmlTagSettings.useTag(feature._imageTag, false) ||
                TextUtils.isEmpty(imageLink = _locationItem._imageLink)) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setBackgroundColor(foreground);
            imageView.setImageUrl(imageLink, ((VolleyProvider) requireContext()).getImageLoader());
        }

        XmlTagSettings addressTag = feature._addressTag;
        CharSequence addressText = XmlTagSettings.textValue(addressTag, _locationItem._address);
        _addressString = addressText != null ? addressText.toString() : null;
        TextView addressView = view.findViewById(R.id.locationDetailAddress);
        if (XmlTagSettings.useTag(addressTag, false)) {
            addressView.setTextColor(foreground);
            addressView.setText(addressText);
        } else {
            addressView.setVisibility(View.GONE);
        }

        TextView subtitleView = view.findViewById(R.id.locationDetailSubtitle);
        XmlTagSettings tag = feature._subtitleTag;
        if (XmlTagSettings.useTag(tag, false)) {
            subtitleView.setTextColor(foreground);
            subtitleView.setText(XmlTagSettings.textValue(tag, _locationItem._subtitle));
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        TextView descriptionView = view.findViewById(R.id.locationDetailDescription);
        tag = feature._descriptionTag;
        if (XmlTagSettings.useTag(tag, false)) {
            descriptionView.setTextColor(foreground);
            descriptionView.setText(XmlTagSettings.textValue(tag, _locationItem._description));
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        TextView phoneView = view.findViewById(R.id.locationDetailPhone);
        ColorStateList buttonBackground = colors._buttonBackground;
        tag = feature._phoneTag;
        if (XmlTagSettings.useTag(tag, false)) {
            CharSequence phoneText = XmlTagSettings.textValue(tag, _locationItem._phone);
            phoneView.setTextColor(buttonBackground);
            phoneView.setText(phoneText);
            // The "tel:" prefix makes doLink open the dialer for this number when the text is
            // tapped.
            phoneView.setTag("tel:" + phoneText.toString());
            phoneView.setOnClickListener(this);
        } else {
            phoneView.setVisibility(View.GONE);
        }

        Button websiteButton = view.findViewById(R.id.locationDetailWebsiteButton);
        ColorStateList textColor = colors._buttonText;
        if (XmlTagSettings.useTag(feature._linkTag, false)) {
            ViewCompat.setBackgroundTintList(websiteButton, buttonBackground);
            websiteButton.setTextColor(textColor);
            // The item's link becomes the click target that onClick forwards to doLink.
            websiteButton.setTag(_locationItem._link);
            websiteButton.setOnClickListener(this);
        } else {
            websiteButton.setVisibility(View.GONE);
        }

        // Directions are always offered, since onClick can fall back to the item's coordinates
        // when there is no address.
        Button directionsButton = view.findViewById(R.id.locationDetailDirectionsButton);
        ViewCompat.setBackgroundTintList(directionsButton, buttonBackground);
        directionsButton.setTextColor(textColor);
        directionsButton.setTag(_locationItem);
        directionsButton.setOnClickListener(this);

        return view;
    }
}
