package com.quavaren.wallaby;

import androidx.fragment.app.Fragment;

import com.quavaren.wallaby.feature.Registration;

/**
 * Implemented by the activities that host the media players: what a player asks of its activity.
 */
public interface QuavarenMediaInterface {

    /**
     * The guest play limit's prompt was answered with its sign-up button: show the registration feature so the
     * listener can sign up (signing in lifts the limit).
     *
     * @param fragment     the player that prompted
     * @param registration the registration feature of the client that counted the play
     */
    void onPlayPrompt(Fragment fragment, Registration registration);
}
