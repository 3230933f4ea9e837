package com.quavaren.wallaby;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Message;

import java.util.Map;

/**
 * Receives the push hub's messages that Firebase delivers and hands them to Jacapush, when the app uses it
 * (data: message_id, body, link_url, media_url).
 */
public class WallabyMessagingService extends FirebaseMessagingService {

    private static final String TAG = "WallabyMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (!(getApplication() instanceof PushManagerInterface) ||
                ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushProvider.JACAPUSH) {
            Log.d(TAG, "message received without Jacapush");
            return;
        }
        Map<String, String> data = remoteMessage.getData();
        Jacapush.getInstance().onMessageReceived(this, new Message(data.get("message_id"), data.get("body"),
                data.get("link_url"), data.get("media_url")));
    }
}
