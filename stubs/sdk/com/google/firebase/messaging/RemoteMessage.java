// Stand-in for Firebase Cloud Messaging's RemoteMessage (not served by any registry here): the message as Firebase carries
// it in the intent's extras; its data are the extras that are not Firebase's own (google.*, gcm.*, from, collapse_key).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    final Bundle _bundle;

    public RemoteMessage(Bundle bundle) {
        _bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : _bundle.keySet()) {
            Object value = _bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
