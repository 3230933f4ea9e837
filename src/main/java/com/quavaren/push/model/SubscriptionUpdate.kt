/*
 * Holds a device's topic subscription changes and converts them to and from WorkManager Data, so
 * they can be passed to a worker as flat indexed keys. Its Moshi annotations also let it be
 * serialized as JSON with a "device_id" field. toWorkData and fromWorkData must use the same key
 * scheme.
 */
package com.quavaren.push.model

import androidx.annotation.Keep
import androidx.work.Data
import com.quavaren.push.Jacapush
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class SubscriptionUpdate(
    @Json(name = "device_id") val deviceId: String,
    val subscriptions: List<Subscription>
) {

    /**
     * Each subscription becomes two keys suffixed with its index: two entries give TOPIC_ID_0,
     * SUBSCRIBED_0, TOPIC_ID_1 and SUBSCRIBED_1, plus COUNT=2.
     */
    fun toWorkData(): Data = Data.Builder().apply {
        putLong(Jacapush.DATA_ENQUEUE_TIMESTAMP, System.currentTimeMillis())     // Current timestamp
        putString(DATA_DEVICE_ID, deviceId)
        putInt(DATA_COUNT, subscriptions.size)
        subscriptions.forEachIndexed { index, subscription ->
            putString(DATA_TOPIC_ID + index, subscription.topicId)
            putBoolean(DATA_SUBSCRIBED + index, subscription.isSubscribed)
        }
    }.build()

    companion object {
        private const val DATA_COUNT = "COUNT"
        private const val DATA_DEVICE_ID = "DEVICE_ID"
        private const val DATA_TOPIC_ID = "TOPIC_ID_"
        private const val DATA_SUBSCRIBED = "SUBSCRIBED_"

        @JvmStatic
        fun fromWorkData(data: Data): SubscriptionUpdate = data.run {
            // If the COUNT key is missing, count is 0 and the list comes back empty; a missing
            // topic reads as "" and a missing flag as false.
            val count: Int = getInt(DATA_COUNT, 0)
            val subscriptions: MutableList<Subscription> = ArrayList()
            for (i in 0 until count) {
                subscriptions.add(
                    Subscription(
                        getString(DATA_TOPIC_ID + i) ?: "",
                        getBoolean(DATA_SUBSCRIBED + i, false)
                    )
                )
            }
            SubscriptionUpdate(getString(DATA_DEVICE_ID) ?: "", subscriptions)
        }

    }

}
