/*
 * Handles a notification tap. create() builds an intent that carries the message as a parcelable
 * extra. onCreate reads the message back, passes it with this activity to the push client, and
 * finishes at once, whether or not a message was found.
 */
package com.quavaren.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.quavaren.push.model.Message

class NotificationActivity : Activity() {

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.also { extras ->
            extras.classLoader = Message::class.java.classLoader
            val message: Message? = if (Build.VERSION.SDK_INT >= 33) {
                extras.getParcelable(EXTRA_NOTIFICATION_MESSAGE, Message::class.java)
            } else {
                extras.getParcelable(EXTRA_NOTIFICATION_MESSAGE)
            }
            if (message != null) {
                Jacapush.getInstance().onNotificationClicked(this, message)
            }
        }

        finish()

    }

    companion object {
        private const val EXTRA_NOTIFICATION_MESSAGE = "com.quavaren.push.EXTRA_NOTIFICATION_MESSAGE"

        @JvmStatic
        fun create(context: Context, message: Message): Intent =
            Intent(context, NotificationActivity::class.java).putExtra(
                EXTRA_NOTIFICATION_MESSAGE,
                message
            )
    }
}
