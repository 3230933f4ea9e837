// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not served by any registry here): the token is a random UUID made once
// per installation and kept in SharedPreferences. The application context comes from FirebaseMessagingContextProvider.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {
    static FirebaseMessaging _instance;

    /** Set by FirebaseMessagingContextProvider when the app starts */
    static Context _context;

    public static synchronized FirebaseMessaging getInstance() {
        if (_instance == null) {
            _instance = new FirebaseMessaging();
        }
        return _instance;
    }

    public Task<String> getToken() {
        if (_context == null) {
            return Tasks.forException(new IllegalStateException("FirebaseMessagingContextProvider is not in the manifest"));
        }
        SharedPreferences preferences = _context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
