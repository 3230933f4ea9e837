/*
 * Reports a push notification's receive or click event in the background. The companion builds the
 * input data from an id, a click flag and the enqueue time. The worker reads them back and passes
 * the id, the attempt count and that time to the push client, whose result becomes the worker's
 * result. Input without an id succeeds without reporting anything.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class EventWorker(
    context: Context,
    workerParameters: WorkerParameters
) : Worker(context, workerParameters) {
    override fun doWork(): Result {
        val notificationId = inputData.getString(DATA_ID).orEmpty()

        return if (notificationId.isNotEmpty()) {
            val jacapush = Jacapush.getInstance()
            // A missing flag reads as false, so such input is reported as a receive event.
            val clicked = inputData.getBoolean(DATA_CLICK, false)

            if (clicked) {
                jacapush.callClickEvent(
                    notificationId, runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L)
                )
            } else {
                jacapush.callReceiveEvent(
                    notificationId, runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L)
                )
            }
        } else {
            // Nothing to report without a notification id
            Result.success()
        }
    }

    companion object {
        private const val DATA_ID = "ID"
        private const val DATA_CLICK = "CLICK"

        @JvmStatic
        fun dataForClickId(id: String): Data = Data.Builder().apply {
            putString(DATA_ID, id)
            putBoolean(DATA_CLICK, true)
            putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
        }.build()

        @JvmStatic
        fun dataForReceiveId(id: String): Data = Data.Builder().apply {
            putString(DATA_ID, id)
            putBoolean(DATA_CLICK, false)
            putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
        }.build()
    }
}
