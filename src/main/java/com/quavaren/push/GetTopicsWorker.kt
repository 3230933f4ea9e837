/*
 * Runs the push client's topic fetch in the background, passing the attempt count and the enqueue
 * time that data() stamps into the input; a missing time reads as 0.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class GetTopicsWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {

    override fun doWork(): Result =
        Jacapush.getInstance().callGetTopics(runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L))

    companion object {
        @JvmStatic
        fun data(): Data = Data.Builder().apply {
            putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
        }.build()
    }
}
