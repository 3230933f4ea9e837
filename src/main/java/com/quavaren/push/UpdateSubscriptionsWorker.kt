/*
 * Rebuilds a subscription update from the work input and passes it, with the attempt count and the
 * enqueue time, to the push client.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.quavaren.push.model.SubscriptionUpdate

class UpdateSubscriptionsWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        val update = SubscriptionUpdate.fromWorkData(inputData)

        // An update with no device id is dropped as success, so the work is not retried.
        if (update.deviceId.isEmpty()) {
            return Result.success()
        }

        return Jacapush.getInstance().callUpdateSubscriptions(
            update,
            runAttemptCount,
            inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L)
        )
    }
}
