/*
 * Describes a subscribable topic as both a Moshi JSON model and a Room table row keyed by
 * topic_id. Besides the stored subscribed flag it holds a nullable pendingSubscribed, a local
 * choice that overrides subscribed in isSubscribed until it is cleared. withSubscribed records a
 * change as a new instance that carries the pending value and leaves the stored flag untouched.
 */
package com.quavaren.push.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.squareup.moshi.Json;

@Entity
public class Topic {

    @Json(name = "topic_id")
    @ColumnInfo(name = "topic_id")
    @PrimaryKey
    @NonNull
    private final String topicId;
    private final String name;
    @Json(name = "display_name")
    @ColumnInfo(name = "display_name")
    private final String displayName;
    private final String description;
    private final boolean subscribed;
    /**
     * Defaults to NULL in the table, so rows that existed before this column was added have no
     * pending change.
     */
    @ColumnInfo(defaultValue = "null")
    private final Boolean pendingSubscribed;

    public Topic(String topicId, String name, String displayName,
                 String description, boolean subscribed) {
        this(topicId, name, displayName, description, subscribed, null);
    }

    public Topic(String topicId, String name, String displayName,
                 String description, boolean subscribed, Boolean pendingSubscribed) {
        this.topicId = topicId;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.subscribed = subscribed;
        this.pendingSubscribed = pendingSubscribed;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public Boolean getPendingSubscribed() {
        return pendingSubscribed;
    }

    public String getTopicId() {
        return topicId;
    }

    public boolean isSubscribed() {
        return pendingSubscribed != null ? pendingSubscribed : subscribed;
    }

    public Topic withSubscribed(boolean subscribed) {
        // Returns the same instance when the effective state already matches. For example,
        // subscribed=false with pending=null, after withSubscribed(true), becomes subscribed=false
        // with pending=true. Calling withSubscribed(false) on that result gives pending=false, not
        // null.
        if (isSubscribed() == subscribed) {
            return this;
        }
        return new Topic(topicId, name, displayName, description, this.subscribed, subscribed);
    }
}
