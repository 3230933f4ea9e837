/*
 * Shows the signed-in state of the shared AptivadaClient: when logged in, the user's email, a
 * log-out button and an optional legal link; otherwise a log-in button and the reason text.
 * onCreateView builds the view list that showLoggedIn toggles and applies feature colours when the
 * client has them. Clicks add an AptivadaLoginFragment opened on its email page, clear the stored
 * login on log out, or open the legal link. onDestroy unlinks this instance from the client.
 */
package com.quavaren.registration;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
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

public class AptivadaLoyaltyFragment extends Fragment implements View.OnClickListener {
    public EventTrackerInterface eventTracker;

    /**
     * Views shown only while logged in: index 0 label, 1 email, 2 log-out button, and 3 the legal
     * button when it is present.
     */
    public View[] loggedInViews;
    public EditText email;
    public TextView reasonText;
    public Button logInEmailButton;

    public AptivadaClient aptivadaClient;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement EventTrackerInterface, or this cast throws.
        eventTracker = (EventTrackerInterface)context;
    }

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_aptivada_loyalty, container, false);

        String reason = null;
        FeatureColors colors = null;
        String userEmail = null;
        String legalButtonText = null;
        Button legalButton = null;

        if (aptivadaClient != null) {
            userEmail = aptivadaClient.email;
            final Registration feature = aptivadaClient.feature;
            colors = feature._colors;
            legalButtonText = feature._legalButtonText;
            // The legal button needs both a label and a link; the link is kept in the view tag and
            // read back in onClick.
            if (!TextUtils.isEmpty(legalButtonText) && !TextUtils.isEmpty(feature._legalButtonLink)) {
                legalButton = view.findViewById(R.id.auth0LoyaltyLegalButton);
                legalButton.setText(legalButtonText);
                legalButton.setTag(feature._legalButtonLink);
            } else {
                view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
            }
            reason = feature._reasonText;
        } else {
            view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
        }

        final TextView title = view.findViewById(R.id.auth0LoyaltyTitle);
        reasonText = view.findViewById(R.id.auth0LoyaltyReasonText);
        final TextView loggedInAs = view.findViewById(R.id.auth0LoyaltyLoggedInAs);
        email = view.findViewById(R.id.auth0LoyaltyEmail);
        if (!TextUtils.isEmpty(userEmail)) {
            email.setText(userEmail);
        }

        if (legalButton != null) {
            // The array length follows whether the legal button exists, so showLoggedIn never
            // touches a hidden legal button.
            loggedInViews = new View[4];
            loggedInViews[3] = legalButton;
        } else {
            loggedInViews = new View[3];
        }
        loggedInViews[0] = loggedInAs;
        loggedInViews[1] = email;
        loggedInViews[2] = view.findViewById(R.id.auth0LoyaltyLogOutButton);
        logInEmailButton = view.findViewById(R.id.auth0LoyaltyLoginEmailButton);

        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        if (colors != null) {
            view.setBackgroundColor(colors._background);
        }

        final TextView[] texts = {title, reasonText, loggedInAs, email};
        if (colors != null) {
            final int textColor = colors._foreground;
            final int hintColor = FeatureColors.createHintColor(textColor);
            for (TextView textView : texts) {
                textView.setTextColor(textColor);
                textView.setHintTextColor(hintColor);
            }
        }

        if (legalButton != null) {
            // The log-out button is cast from index 2, which always holds it.
            applyColors(colors, this, legalButton, (Button)loggedInViews[2], logInEmailButton);
        } else {
            applyColors(colors, this, (Button)loggedInViews[2], logInEmailButton);
        }

        // Sets the initial visibility; a missing client counts as logged out.
        showLoggedIn(aptivadaClient != null && aptivadaClient.isLoggedIn());
        return view;
    }

    /**
     * Attaches the listener to every button in both branches; colours only add text colour and a
     * background built per button.
     */
    public static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
        } else {
            for (Button button : buttons) {
                button.setTextColor(colors._buttonText);
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(listener);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clears the client's reference only if it still points here, so a newer fragment
        // registered meanwhile stays linked.
        if (aptivadaClient != null && aptivadaClient.loyaltyFragment == this) {
            aptivadaClient.loyaltyFragment = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (aptivadaClient == null) return;

        final int id = v.getId();
        if (id == R.id.auth0LoyaltyLoginEmailButton) {
            eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            // A login fragment is added only when a container is configured and none is tracked
            // yet, so repeated taps do not stack copies.
            if (aptivadaClient.loginFragmentContainerId != 0 && aptivadaClient.loginFragment == null) {
                final AptivadaLoginFragment loginFragment = new AptivadaLoginFragment();
                final Bundle args = new Bundle(1);
                // open the login fragment on its email login page
                args.putInt("com.quavaren.registration.START_WITH", 1);
                loginFragment.setArguments(args);
                aptivadaClient.loginFragment = loginFragment;
                loginFragment.aptivadaClient = aptivadaClient;
                final FragmentTransaction transaction = aptivadaClient.activity.getSupportFragmentManager().beginTransaction();
                transaction.add(aptivadaClient.loginFragmentContainerId, aptivadaClient.loginFragment);
                transaction.commit();
                aptivadaClient.provider.loginStarted();
            }
        } else if (id == R.id.auth0LoyaltyLogOutButton) {
            aptivadaClient.id = null;
            aptivadaClient.email = null;
            aptivadaClient.accessToken = null;
            // Also removes "re", the remind time stored by the login fragment's remind and skip
            // buttons, so the prompt is not postponed after log out.
            aptivadaClient.sharedPreferences.edit().remove("re").remove("id").remove("em").remove("at").apply();
            if (aptivadaClient.loyaltyFragment != null && aptivadaClient.loyaltyFragment.email != null) {
                aptivadaClient.loyaltyFragment.showLoggedIn(false);
            }
            aptivadaClient.onUserLevelChanged();
        } else if (id == R.id.auth0LoyaltyLegalButton) {
            if (v.getTag() instanceof String) {
                final FeatureColors colors = aptivadaClient.feature._colors;
                // The tag must be a String; the website is styled with the feature's foreground
                // and background colours.
                aptivadaClient.provider.showWebsite(colors._foreground, colors._background, (String)v.getTag());
            }
        }
    }

    public final void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View view : loggedInViews) {
                view.setVisibility(View.VISIBLE);
            }
            logInEmailButton.setVisibility(View.GONE);
            reasonText.setVisibility(View.GONE);
        } else {
            for (View view : loggedInViews) {
                view.setVisibility(View.GONE);
            }
            logInEmailButton.setVisibility(View.VISIBLE);
            // Reason text returns only if it holds text, so a reason hidden for lack of one stays
            // hidden.
            if (reasonText.length() > 0) {
                reasonText.setVisibility(View.VISIBLE);
            }
        }
    }
}
