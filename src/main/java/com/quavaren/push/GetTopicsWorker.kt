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
        Jacapush.getInstance().callGetTopics(runAttemptCount, inputData.long)

    companion object {
        @JvmStatic
        fun data(): Data = Data.Builder().apply {
            putLong(System.currentTimeMillis())
        }.build()
    }
}
