/*
 * Shows a loyalty panel that switches between a logged-out group (the email and Facebook login
 * buttons) and a logged-in group (the label, email, link and log-out views, plus an optional legal
 * button). The panel is filled from the TritonClient placed in _tritonClient before the view is
 * built. onCreateView reads the site name, email, colors and legal link from that client, collects
 * the two view groups and hands every button to applyColors, which makes this fragment their click
 * listener. onClick sends each button to the client: it opens a login fragment, starts Facebook
 * login, clears the stored member, or requests an auth token before going to the loyalty site.
 * onDestroy unregisters the fragment from the client, but only while it is still the client's
 * loyalty fragment.
 */
package com.quavaren.registration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.login.LoginManager;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.ProgressDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.Date;

public class TritonLoyaltyFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds the email-login and Facebook-login buttons, filled in onCreateView and shown only
     * while logged out.
     */
    public final View[] _loggedOutViews = new View[2];

    public TextView _reasonText;
    public EditText _email;
    public TritonClient _tritonClient;
    public EventTrackerInterface _eventTracker;
    /**
     * Sized in onCreateView: four views, or five when the legal button is configured. showLoggedIn
     * iterates it, so it must be set before that method is called.
     */
    public View[] _loggedInViews;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement EventTrackerInterface, or this cast throws
        // ClassCastException on attach.
        _eventTracker = (EventTrackerInterface) context;
    }

    // Inflate the layout for this fragment
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This onTouch prevents clicks from going through the view
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Returning true consumes every touch so views underneath get nothing;
                    // ACTION_UP still reports a click on the root view itself.
                    view.performClick();
                }
                return true;
            }
        });

        // These defaults are kept when no client is attached: null strings leave the layout's own
        // text, and null colors skip all tinting.
        String siteName = null;
        String displayEmail = null;
        String legalButtonText = null;
        String reasonText = null;
        FeatureColors colors = null;
        Button legalButton = null;

        // A null client yields a logged-out panel with the legal button hidden.
        final TritonClient client = _tritonClient;
        if (client != null) {
            siteName = client._siteName;
            displayEmail = client._displayEmail;
            final Registration feature = client.feature;
            colors = feature._colors;
            legalButtonText = feature._legalButtonText;
            final String legalButtonLink = feature._legalButtonLink;
            // The legal button shows only when both its text and its link are non-empty. The link
            // is stored as the view tag so onClick can read it back.
            if (TextUtils.isEmpty(legalButtonText) || TextUtils.isEmpty(legalButtonLink)) {
                view.findViewById(R.id.tritonLoyaltyLegalButton).setVisibility(View.GONE);
            } else {
                legalButton = view.findViewById(R.id.tritonLoyaltyLegalButton);
                legalButton.setText(legalButtonText);
                legalButton.setTag(legalButtonLink);
            }
            reasonText = feature._reasonText;
        } else {
            view.findViewById(R.id.tritonLoyaltyLegalButton).setVisibility(View.GONE);
        }

        TextView title = view.findViewById(R.id.tritonLoyaltyTitle);
        if (!TextUtils.isEmpty(siteName)) {
            title.setText(siteName);
        }

        _reasonText = view.findViewById(R.id.tritonLoyaltyReasonText);

        TextView loggedInAs = view.findViewById(R.id.tritonLoyaltyLoggedInAs);
        _email = view.findViewById(R.id.tritonLoyaltyEmail);
        if (!TextUtils.isEmpty(displayEmail)) {
            _email.setText(displayEmail);
        }

        Button linkButton = view.findViewById(R.id.tritonLoyaltyLinkButton);
        // A null site name is passed as an empty string so the format still fills its placeholder.
        String buttonText = getString(R.string.triton_clubhouse_go_to_format,
                siteName == null ? "" : siteName);
        linkButton.setText(buttonText);

        // A non-null legalButton means it was configured and needs an extra slot. For example,
        // when both text and link are set the group has five views, otherwise four.
        if (legalButton != null) {
            _loggedInViews = new View[5];
        } else {
            _loggedInViews = new View[4];
        }
        _loggedInViews[0] = loggedInAs;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = linkButton;
        _loggedInViews[3] = view.findViewById(R.id.tritonLoyaltyLogOutButton);
        if (legalButton != null) {
            _loggedInViews[4] = legalButton;
        }

        _loggedOutViews[0] = view.findViewById(R.id.tritonLoyaltyLoginEmailButton);
        _loggedOutViews[1] = view.findViewById(R.id.tritonLoyaltyLoginFacebookButton);

        // Null hides the reason view; showLoggedIn shows it again on logout only if it holds text.
        if (reasonText == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reasonText);
        }

        if (colors != null) {
            view.setBackgroundColor(colors._background);
        }

        TextView[] colorTextViews = {
                title,
                _reasonText,
                loggedInAs,
                _email
        };

        if (colors != null) {
            final int foreground = colors._foreground;
            // Derives the hint color from the foreground and applies both to the title, reason,
            // logged-in label and email.
            final int hintColor = FeatureColors.createHintColor(foreground);
            for (TextView textView : colorTextViews) {
                textView.setTextColor(foreground);
                textView.setHintTextColor(hintColor);
            }
        }

        // Every button goes through applyColors because that is where it receives this fragment as
        // click listener; a button left out would not respond. The casts require the log-out and
        // login views to be Buttons in the layout.
        if (legalButton != null) {
            applyColors(colors, this, linkButton, legalButton,
                    (Button) _loggedInViews[3],
                    (Button) _loggedOutViews[0],
                    (Button) _loggedOutViews[1]);
        } else {
            applyColors(colors, this, linkButton,
                    (Button) _loggedInViews[3],
                    (Button) _loggedOutViews[0],
                    (Button) _loggedOutViews[1]);
        }

        // Initial visibility follows the client's login state; with no client the login buttons
        // are shown.
        showLoggedIn(client != null && client.isLoggedIn());

        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a client is attached.
        if (_tritonClient == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.tritonLoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            TritonClient client = _tritonClient;
            // Opens at most one login fragment. It is skipped when the client already holds one,
            // or when the container id is 0, which onDestroy resets it to.
            if (client._loginFragmentContainerId != 0 && client._loginFragment == null) {
                client._loginFragment = TritonLoginFragment.newInstance(1);
                client._loginFragment._tritonClient = client;
                FragmentTransaction transaction = client.activity.getSupportFragmentManager().beginTransaction();
                transaction.add(client._loginFragmentContainerId, client._loginFragment);
                transaction.commit();
                client.provider.loginStarted();
            }
        } else if (id == R.id.tritonLoyaltyLoginFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        } else if (id == R.id.tritonLoyaltyLogOutButton) {
            TritonClient client = _tritonClient;
            // Logging out clears the in-memory member id and hides the logged-in views. It then
            // stores MemberID as an empty string and RemindMe as 0 before notifying the client.
            client._memberId = null;
            TritonLoyaltyFragment loyaltyFragment = client._loyaltyFragment;
            if (loyaltyFragment != null) {
                loyaltyFragment.showLoggedIn(false);
            }
            client._sharedPreferences.edit().putString("MemberID", "").putLong("RemindMe", 0L).apply();
            // The Facebook session is ended only when the member came from Facebook login, and the
            // flag is reset first.
            if (client._isFromFacebook) {
                client._isFromFacebook = false;
                LoginManager.getInstance().logOut();
            }
            client.onUserLevelChanged();
        } else if (id == R.id.tritonLoyaltyLinkButton) {
            TritonClient client = _tritonClient;
            // Without a member id the site opens with no token; otherwise a token request runs
            // behind the loading dialog.
            if (client._memberId == null) {
                client.continueToLoyaltySite(null, null);
            } else {
                ProgressDialogFragment loading = client._loading;
                // The isAdded check keeps repeated taps from showing the same dialog fragment
                // twice.
                if (!loading.isAdded()) {
                    loading.show(client.activity.getSupportFragmentManager(), "triton loading");
                }
                String timestamp = TritonClient.TIMESTAMP_FORMAT.format(new Date());
                // The token input is site id, member id, partner name and timestamp concatenated,
                // and the same timestamp is placed at the end of the URL path.
                String token = TritonClient.getToken(client._secret,
                        client._siteId + client._memberId + client._partnerName + timestamp);
                // For example, site 12, member 34 and partner P give
                // GetSFLoginAuthToken/12/34/P/<token>/<timestamp>.
                String url = "GetSFLoginAuthToken/" + client._siteId + "/" + client._memberId + "/"
                        + client._partnerName + "/" + token + "/" + timestamp;
                TritonClient.TritonXmlHandler handler = new TritonClient.TritonXmlHandler(TritonClient.AUTHTOKEN_TAGS);
                // The handler collects the AUTHTOKEN_TAGS elements from the reply and is also
                // given to LoyaltyAuthTokenHandler, which receives the parsed result.
                client.call(url, handler, new TritonClient.LoyaltyAuthTokenHandler(client, handler));
            }
        } else if (id == R.id.tritonLoyaltyLegalButton) {
            Object tag = v.getTag();
            // The tag is the legal link stored in onCreateView; the page is shown with the
            // feature's foreground and background colors.
            if (tag instanceof String) {
                TritonClient client = _tritonClient;
                FeatureColors colors = client.feature._colors;
                client.provider.showWebsite(colors._foreground, colors._background, (String) tag);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        TritonClient client = _tritonClient;
        // Only the instance the client currently holds clears the reference and the container id,
        // so destroying a stale instance leaves a newer one attached.
        if (client != null && client._loyaltyFragment == this) {
            client._loyaltyFragment = null;
            client._loginFragmentContainerId = 0;
        }
    }

    /**
     * Swaps visibility between the two groups and needs onCreateView to have run first. The reason
     * text is hidden when logged in and shown on logout only if non-empty.
     */
    public final void showLoggedIn(boolean loggedIn) {
        final View[] showViews;
        final View[] hideViews;
        if (loggedIn) {
            showViews = _loggedInViews;
            hideViews = _loggedOutViews;
            _reasonText.setVisibility(View.GONE);
        } else {
            showViews = _loggedOutViews;
            hideViews = _loggedInViews;
            if (_reasonText.length() > 0) _reasonText.setVisibility(View.VISIBLE);
        }
        for (View view : showViews) {
            view.setVisibility(View.VISIBLE);
        }
        for (View view : hideViews) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * With null colors, buttons only get the listener and keep their layout styling. Otherwise
     * each button gets the shared text colors and its own getButtonBackgroundDrawable call.
     */
    public static void applyColors(FeatureColors colors, View.OnClickListener onClickListener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(onClickListener);
            }
            return;
        }

        final android.content.res.ColorStateList colorButtonText = colors._buttonText;
        for (Button button : buttons) {
            button.setTextColor(colorButtonText);
            button.setBackground(colors.getButtonBackgroundDrawable());
            button.setOnClickListener(onClickListener);
        }
    }
}
