/*
 * Pairs a topic id with a subscribed flag for JSON, where the id uses the topic_id key. @Keep
 * stops code shrinking from removing or renaming the class.
 */
package com.quavaren.push.model;

import androidx.annotation.Keep;

import com.squareup.moshi.Json;

import java.util.Objects;

@Keep
public class Subscription {
    @Json(name = "topic_id")
    private final String topicId;
    private final boolean subscribed;

    public Subscription(String topicId, boolean subscribed) {
        this.topicId = topicId;
        this.subscribed = subscribed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Subscription that = (Subscription) o;
        // Only topicId counts, so two subscriptions for the same topic are equal even when their
        // flags differ, and a set of them holds at most one entry per topic.
        return topicId.equals(that.topicId);
    }

    public String getTopicId() {
        return topicId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicId);
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public String toString() {
        return "Subscription{" +
               "topicId=" + topicId +
               ", subscribed=" + subscribed +
               '}';
    }
}
