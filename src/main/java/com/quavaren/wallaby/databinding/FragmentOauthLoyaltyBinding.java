/*
 * Holds direct references to the views of a loyalty sign-in screen: a FrameLayout root, login and
 * logout buttons, a loading container and description text. It has no inflate or bind method, so a
 * caller must look up each view itself and hand it to the constructor.
 */
package com.quavaren.wallaby.databinding;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

public final class FragmentOauthLoyaltyBinding {

    public FragmentOauthLoyaltyBinding(@NonNull FrameLayout rootView,
                                       @NonNull Button authorConsent,
                                       @NonNull Button buttonOauthLoyaltyLogin,
                                       @NonNull Button buttonOauthLoyaltyLogout,
                                       @NonNull FrameLayout containerOauthLoyaltyLoading,
                                       @NonNull TextView textOauthLoyaltyDescription,
                                       @NonNull TextView textOauthLoyaltyTitle) {
        this.rootView = rootView;
        this.buttonOauthLoyaltyLogin = buttonOauthLoyaltyLogin;
        this.buttonOauthLoyaltyLogout = buttonOauthLoyaltyLogout;
        this.containerOauthLoyaltyLoading = containerOauthLoyaltyLoading;
        this.textOauthLoyaltyDescription = textOauthLoyaltyDescription;
    }

    /**
     * The View backing this binding.
     */
    @NonNull
    public final FrameLayout rootView;

    /**
     * Button to initiate OAuth login process.
     */
    @NonNull
    public final Button buttonOauthLoyaltyLogin;

    /**
     * Button to logout.
     */
    public final Button buttonOauthLoyaltyLogout;

    /**
     * The Container that holds the loading indicator.
     */
    public final FrameLayout containerOauthLoyaltyLoading;

    /**
     * TextView for program description.
     */
    public final TextView textOauthLoyaltyDescription;

}
