/*
 * Shows the sign-in screen for a loyalty program backed by OAuthClient. onCreateView inflates the
 * layout, wires both buttons to onClick, applies the feature's colors and sets the first state
 * from the client; showLoggedIn then switches the text, buttons and loading container later on.
 * The fragment and its client point at each other: _oauthClient is read when the view is created,
 * and onDestroy drops the client's _loyaltyFragment back-reference. Each step accepts a null
 * client and then shows the logged-out state with no text.
 */
package com.quavaren.registration;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.radio.station.WAVA.FM.R;

/**
 * The OAuth sign-in screen (fragment_oauth_loyalty): the program's description, Log in (the server's sign-in page)
 * or Log out, and the loading container while the sign-in's code is exchanged.
 */
public class OAuthLoyaltyFragment extends Fragment implements View.OnClickListener {

    /**
     * May be null, in which case clicks do nothing; the fragment only reads it, apart from
     * clearing its _loyaltyFragment in onDestroy.
     */
    public OAuthClient _oauthClient;
    public TextView _description;
    public Button _loginButton;
    public Button _logoutButton;
    public View _loadingContainer;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oauth_loyalty, container, false);

        // Keep touches from reaching the screen below
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch so the views under this screen never get it;
                // calling performClick on finger-up still fires the click and its accessibility
                // event, as the touch contract expects.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        _description = view.findViewById(R.id.text_oauth_loyalty_description);
        _loginButton = view.findViewById(R.id.button_oauth_loyalty_login);
        _logoutButton = view.findViewById(R.id.button_oauth_loyalty_logout);
        _loadingContainer = view.findViewById(R.id.container_oauth_loyalty_loading);
        _loginButton.setOnClickListener(this);
        _logoutButton.setOnClickListener(this);

        // Colors come only from the client's feature; with no client, no feature or no colors, the
        // layout's own colors stay.
        Registration feature = _oauthClient != null ? _oauthClient.feature : null;
        FeatureColors colors = feature != null ? feature._colors : null;
        if (colors != null) {
            view.setBackgroundColor(colors._background);
            _description.setTextColor(colors._foreground);
            for (Button button : new Button[]{_loginButton, _logoutButton}) {
                button.setTextColor(colors._buttonText);
                button.setBackground(colors.getButtonBackgroundDrawable());
            }
        }

        // The first state mirrors the client; with no client this is logged out and not loading,
        // so only Log in shows.
        showLoggedIn(_oauthClient != null && _oauthClient.isLoggedIn(), _oauthClient != null && _oauthClient._isLoading);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (_oauthClient == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.button_oauth_loyalty_login) {
            _oauthClient.startSignIn();
        } else if (id == R.id.button_oauth_loyalty_logout) {
            _oauthClient.signOut(true);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Clear the back-reference only if it still points here, so a newer fragment that the
        // client has since registered keeps its link.
        if (_oauthClient != null && _oauthClient._loyaltyFragment == this) {
            _oauthClient._loyaltyFragment = null;
        }
    }

    /** Signed in: the logged-in message and Log out; else the feature's reason text and Log in. */
    public final void showLoggedIn(boolean loggedIn, boolean loading) {
        // Needs the views built in onCreateView, so call it only after the view exists. While
        // loading, both buttons are hidden whatever loggedIn says: loggedIn=true with loading=true
        // shows the logged-in message and the loading container only, while loggedIn=false with
        // loading=false shows the reason text and Log in.
        Registration feature = _oauthClient != null ? _oauthClient.feature : null;
        String text = loggedIn && _oauthClient != null ? _oauthClient._loggedInMessage
                : feature != null ? feature._reasonText : null;
        _description.setText(text);
        // A null or empty text hides the description instead of leaving an empty gap.
        _description.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        _loginButton.setVisibility(loggedIn || loading ? View.GONE : View.VISIBLE);
        _logoutButton.setVisibility(loggedIn && !loading ? View.VISIBLE : View.GONE);
        _loadingContainer.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
