/*
 * Shows a notification from work input: it rebuilds a message from the id, body, link URL and
 * media URL entries, hands it to the push client, and always reports success.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.Message

class NotificationWithMediaWorker(
    context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        val notificationId = inputData.getString("MESSAGE_ID").orEmpty()
        val notificationBody = inputData.getString("MESSAGE_BODY").orEmpty()
        // The link and media URLs stay null when absent, while the id and body fall back to empty
        // strings.
        val notificationLinkUrl = inputData.getString("MESSAGE_LINK_URL")
        val notificationMediaUrl = inputData.getString("MESSAGE_MEDIA_URL")

        Jacapush.getInstance().showNotification(
            applicationContext, Message(
                notificationId,
                notificationBody,
                notificationLinkUrl,
                notificationMediaUrl
            )
        )

        return Result.success()
    }
}
