/*
 * Shows a loyalty panel that switches between four login buttons (email and three social) and a
 * logged-in block with the email, a log-out button and an optional legal link. onCreateView builds
 * the panel from the client's feature text and colours, records which views belong to each state,
 * and calls showLoggedIn to pick one. Clicks go to the GigyaClient in _gigyaClient: email login
 * adds a login fragment to the client's container, the social buttons start social login, and
 * log-out clears the client's user and saved login. _gigyaClient must be set before the view is
 * created for the reason text, colours and legal link to appear.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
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

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.radio.station.WAVA.FM.R;

public class GigyaLoyaltyFragment extends Fragment implements View.OnClickListener {

    /**
     * Set from outside the fragment; while null, every click is ignored and onCreateView hides the
     * legal button and skips colouring.
     */
    public GigyaClient _gigyaClient;
    public EventTrackerInterface _eventTracker;
    /**
     * Sized in onCreateView: 3 entries, or 4 when a legal button is configured; showLoggedIn
     * toggles every entry.
     */
    public View[] _loggedInViews;
    /**
     * Filled in onCreateView with the login buttons in the order email, Facebook, Twitter, Google.
     */
    public final View[] _loggedOutViews = new View[4];
    public EditText _email;
    public TextView _reasonText;

    /**
     * Every given button gets the listener; text colour and background are set only when colors is
     * non-null, so with null colors the layout's own styling stays.
     */
    public static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
            return;
        }

        for (Button button : buttons) {
            button.setTextColor(colors._buttonText);
            button.setBackground(colors.getButtonBackgroundDrawable());
            button.setOnClickListener(listener);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of a social login started through the client
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EventTrackerInterface, or this cast throws
        // ClassCastException when the fragment attaches.
        _eventTracker = (EventTrackerInterface)context;
    }

    @Override
    public void onClick(View v) {
        if (_gigyaClient == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.gigyaLoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            GigyaClient client = _gigyaClient;
            // Show the email login fragment, unless there's no container for it or it's already showing
            if (client._loginFragmentContainerId != 0 && client._loginFragment == null) {
                GigyaLoginFragment fragment = new GigyaLoginFragment();
                Bundle args = new Bundle(1);
                args.putInt("com.quavaren.registration.START_WITH", 1);
                fragment.setArguments(args);
                // Storing the fragment on the client before committing is what makes a second tap
                // skip the block above while it is showing.
                client._loginFragment = fragment;
                fragment._gigyaClient = client;
                FragmentTransaction transaction = client.activity.getSupportFragmentManager().beginTransaction();
                transaction.add(client._loginFragmentContainerId, client._loginFragment);
                transaction.commit();
                // The provider hears that login started only when a fragment was actually added.
                client.provider.loginStarted();
            }
        } else if (id == R.id.gigyaLoyaltyLoginFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _gigyaClient.startSocialLogin(1);
        } else if (id == R.id.gigyaLoyaltyLoginTwitterButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);
        } else if (id == R.id.gigyaLoyaltyLoginGoogleButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);
        } else if (id == R.id.gigyaLoyaltyLogOutButton) {
            // Log out: forget the user and reset the saved login
            GigyaClient client = _gigyaClient;
            client._uid = null;
            // The client's registered loyalty fragment, which may be this one, switches to its
            // logged-out views at once.
            GigyaLoyaltyFragment fragment = client._loyaltyFragment;
            if (fragment != null) {
                fragment.showLoggedIn(false);
            }
            // The saved UID and RemindMe entries are overwritten rather than removed, then the
            // client and provider are told the user level changed.
            client._sharedPreferences.edit().putString("UID", "").putLong("RemindMe", 0L).apply();
            client.onUserLevelChanged();
        } else if (id == R.id.gigyaLoyaltyLegalButton && v.getTag() instanceof String) {
            RegistrationClient rc = _gigyaClient;
            String tag = (String)v.getTag();
            FeatureColors colors = rc.feature._colors;
            int fg = colors._foreground;
            int bg = colors._background;
            rc.provider.showWebsite(fg, bg, tag);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gigya_loyalty, container, false);

        // Intercept all touches - don't let them through to underlying activity (esp. when there's nothing to touch)
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Forward onto click event
                    v.performClick();
                }
                // Returning true for every action, not just ACTION_UP, is what keeps down and move
                // events from reaching views beneath.
                return true;
            }
        });

        String email = null;
        FeatureColors colors = null;
        Button legalButton = null;
        String reason = null;
        GigyaClient gc = _gigyaClient;
        if (gc == null) {
            // With no client there is no link to open, so the legal button is hidden.
            view.findViewById(R.id.gigyaLoyaltyLegalButton).setVisibility(View.GONE);
        } else {
            email = gc._displayEmail;
            Registration feature = gc.feature;
            colors = feature._colors;
            String legalButtonText = feature._legalButtonText;
            String legalButtonLink = feature._legalButtonLink;
            if (!TextUtils.isEmpty(legalButtonText) && !TextUtils.isEmpty(legalButtonLink)) {
                legalButton = view.findViewById(R.id.gigyaLoyaltyLegalButton);
                legalButton.setText(legalButtonText);

                // Button tag is the URL to be opened
                legalButton.setTag(legalButtonLink);
            } else {
                view.findViewById(R.id.gigyaLoyaltyLegalButton).setVisibility(View.GONE);
            }

            reason = feature._reasonText;
        }
        TextView title = view.findViewById(R.id.gigyaLoyaltyTitle);
        _reasonText = view.findViewById(R.id.gigyaLoyaltyReasonText);
        TextView loggedInAs = view.findViewById(R.id.gigyaLoyaltyLoggedInAs);
        _email = view.findViewById(R.id.gigyaLoyaltyEmail);
        // A null or empty display email leaves the field as the layout defines it.
        if (!TextUtils.isEmpty(email)) {
            _email.setText(email);
        }

        // Array length follows the legal button, so showLoggedIn never makes a hidden legal button
        // visible.
        if (legalButton != null) {
            _loggedInViews = new View[4];
        } else {
            _loggedInViews = new View[3];
        }

        _loggedInViews[0] = loggedInAs;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = view.findViewById(R.id.gigyaLoyaltyLogOutButton);
        if (legalButton != null) {
            _loggedInViews[3] = legalButton;
        }
        _loggedOutViews[0] = view.findViewById(R.id.gigyaLoyaltyLoginEmailButton);
        _loggedOutViews[1] = view.findViewById(R.id.gigyaLoyaltyLoginFacebookButton);
        _loggedOutViews[2] = view.findViewById(R.id.gigyaLoyaltyLoginTwitterButton);
        _loggedOutViews[3] = view.findViewById(R.id.gigyaLoyaltyLoginGoogleButton);

        // A null reason hides the text here; showLoggedIn(false) later shows it again only if the
        // view holds text.
        if (reason == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reason);
        }

        if (colors != null) {
            view.setBackgroundColor(colors._background);
        }
        TextView[] views = new TextView[] { title, _reasonText, loggedInAs, _email };
        if (colors != null) {
            int textColor = colors._foreground;
            // The hint colour is derived from the foreground; with null colors the layout's text
            // colours stay.
            int hintColor = FeatureColors.createHintColor(textColor);
            for (TextView view1 : views) {
                view1.setTextColor(textColor);
                view1.setHintTextColor(hintColor);
            }
        }

        // These casts need the log-out and login views to be Buttons in the layout; the legal
        // button is passed only when configured, so a hidden one gets no listener.
        if (legalButton != null) {
            applyColors(colors, this, legalButton, (Button)_loggedInViews[2],
                    (Button)_loggedOutViews[0], (Button)_loggedOutViews[1],
                    (Button)_loggedOutViews[2], (Button)_loggedOutViews[3]);
        } else {
            applyColors(colors, this, (Button)_loggedInViews[2],
                    (Button)_loggedOutViews[0], (Button)_loggedOutViews[1],
                    (Button)_loggedOutViews[2], (Button)_loggedOutViews[3]);
        }

        GigyaClient client = _gigyaClient;
        // Without a client the panel starts in the logged-out state.
        showLoggedIn(client != null && client.isLoggedIn());
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        GigyaClient client = _gigyaClient;
        // Only the client's current loyalty fragment clears the link; resetting the container id
        // to 0 makes a later email-login click add nothing.
        if (client != null && client._loyaltyFragment == this) {
            client._loyaltyFragment = null;
            client._loginFragmentContainerId = 0;
        }
    }

    /**
     * Must run only after onCreateView, since it walks both view arrays and _reasonText, all set
     * there.
     */
    public final void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View v : _loggedInViews) {
                v.setVisibility(View.VISIBLE);
            }
            for (View v : _loggedOutViews) {
                v.setVisibility(View.GONE);
            }
            // The reason text is hidden while logged in, whatever it contains.
            _reasonText.setVisibility(View.GONE);
        } else {
            for (View v : _loggedInViews) {
                v.setVisibility(View.GONE);
            }
            for (View v : _loggedOutViews) {
                v.setVisibility(View.VISIBLE);
            }
            if (_reasonText.length() > 0) {
                _reasonText.setVisibility(View.VISIBLE);
            }
        }
    }
}
