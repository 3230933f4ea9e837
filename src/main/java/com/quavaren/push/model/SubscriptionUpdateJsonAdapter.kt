/*
 * Reads and writes SubscriptionUpdate as a JSON object with "device_id" and "subscriptions" keys,
 * handing each value to an adapter obtained from Moshi at construction.
 */
package com.quavaren.push.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class SubscriptionUpdateJsonAdapter(
    moshi: Moshi
) : JsonAdapter<SubscriptionUpdate>() {
    /**
     * The order of the names sets the indices selectName returns: 0 for device_id, 1 for
     * subscriptions, and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device_id", "subscriptions")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "deviceId")

    private val listOfSubscriptionAdapter: JsonAdapter<List<Subscription>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Subscription::class.java),
            emptySet(), "subscriptions")

    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("SubscriptionUpdate").append(')')
    }

    /**
     * An explicit JSON null for either field throws unexpectedNull as soon as it is read, while a
     * field absent from the object throws missingProperty only after endObject. If a key repeats,
     * its last value wins.
     */
    override fun fromJson(reader: JsonReader): SubscriptionUpdate {
        var deviceId: String? = null
        var subscriptions: List<Subscription>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
                        "device_id", reader)
                1 -> subscriptions = listOfSubscriptionAdapter.fromJson(reader) ?:
                        throw Util.unexpectedNull("subscriptions", "subscriptions", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // skipValue discards the whole value, including nested objects and arrays, so
                    // an unknown key does not stop parsing.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return SubscriptionUpdate(
                deviceId = deviceId ?: throw Util.missingProperty("deviceId", "device_id", reader),
                subscriptions = subscriptions ?: throw Util.missingProperty("subscriptions", "subscriptions", reader)
        )
    }

    /**
     * A null value throws instead of being written as JSON null; both fields are always written,
     * device_id first.
     */
    override fun toJson(writer: JsonWriter, value_: SubscriptionUpdate?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("device_id")
        stringAdapter.toJson(writer, value_.deviceId)
        writer.name("subscriptions")
        listOfSubscriptionAdapter.toJson(writer, value_.subscriptions)
        writer.endObject()
    }
}
