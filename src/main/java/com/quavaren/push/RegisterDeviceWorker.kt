/*
 * Registers the device's push token in the background. dataForToken() stores the token and the
 * enqueue time, and the worker passes both with the attempt count to the push client.
 */
package com.quavaren.push

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

class RegisterDeviceWorker(
    context: Context,
    workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {

    /**
     * Without a token nothing is sent, and the work succeeds so it is not retried.
     */
    override fun doWork(): Result =
        inputData.getString(DATA_TOKEN)?.let { token ->
            Jacapush.getInstance().callRegisterDevice(token, runAttemptCount, inputData.getLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, 0L))
        } ?: Result.success()

    companion object {
        private const val DATA_TOKEN = "TOKEN"

        @JvmStatic
        fun dataForToken(token: String): Data = Data.Builder().apply {
            putString(DATA_TOKEN, token)
            putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())
        }.build()
    }
}
