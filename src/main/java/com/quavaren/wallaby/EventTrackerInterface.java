package com.quavaren.wallaby;

/**
 * Implemented by the activities: logs an analytics event (see AnalyticsUtil, which maps each EventType to its
 * Google Analytics and Firebase event by the declaration order below).
 */
public interface EventTrackerInterface {

    void logEvent(EventType eventType, String... params);

    /** The order is the one AnalyticsUtil.logEvent switches on (ordinal): append new types at the end. */
    enum EventType {
        ALARM_SET,
        AD_CLICK,
        BUTTON_CLICK,
        DOWNLOAD_CLICK,
        PANEL_CLICK,
        IMAGE_CLICK,
        STREAM_START,
        STREAM_STOP,
        STREAM_RESTART,
        MENU_CLICK,
        REGISTRATION_LOG_IN_EMAIL,
        REGISTRATION_LOG_IN_FACEBOOK,
        REGISTRATION_LOG_IN_TWITTER,
        REGISTRATION_LOG_IN_GOOGLE,
        REGISTRATION_REMIND,
        REGISTRATION_SKIP,
        PLAYER_INFO_BUTTON,
        ANDROID_AUTO_PLAY_STREAM,
        ANDROID_AUTO_PLAY_AUDIO,
        ANDROID_AUTO_CONNECTED,
        ANDROID_AUTO_DISCONNECTED,
        ANDROID_AUTO_CREATED,
        ANDROID_AUTO_DESTROYED,
        PLAYER_FAVORITE_ADD,
        PLAYER_FAVORITE_REMOVE
    }
}
