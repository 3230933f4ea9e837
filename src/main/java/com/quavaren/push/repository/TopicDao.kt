/*
 * Data access for the `Topic` table: plain queries and writes, plus two transactional methods
 * built from them. `updateAll` makes the table match an incoming list while each known topic keeps
 * its stored subscription flag. `updateSubscriptions` writes confirmed subscription states and
 * clears any pending value. `getAll` returns LiveData, so observers re-query when the table
 * changes.
 */
package com.quavaren.push.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.quavaren.push.model.Subscription
import com.quavaren.push.model.Topic

@Dao
internal abstract class TopicDao {

    /**
     * In ascending order SQLite puts topics with a NULL name first.
     */
    @Query("SELECT * FROM Topic ORDER BY name ASC")
    abstract fun getAll(): LiveData<List<Topic>>

    @Query("SELECT * FROM Topic WHERE topic_id IN (:topicIds)")
    abstract fun topicsById(topicIds: List<String>): List<Topic>

    @Query("SELECT COUNT(*) FROM Topic")
    abstract fun getCount(): Int

    @Query("SELECT COUNT(*) FROM Topic WHERE pendingSubscribed IS NOT NULL")
    abstract fun getPendingCount(): Int

    /**
     * REPLACE overwrites the whole row that has the same `topic_id`, including
     * `pendingSubscribed`.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(topics: List<Topic>)

    @Query("DELETE FROM Topic WHERE topic_id NOT IN (:topicIds)")
    abstract fun deleteMissing(topicIds: List<String>)

    @Query("DELETE FROM Topic")
    abstract fun deleteAll()

    /**
     * Writing a confirmed state also ends any pending change for that topic.
     */
    @Query("UPDATE Topic SET subscribed = :subscribed, pendingSubscribed = NULL WHERE topic_id = :topicId")
    abstract fun updateSubscription(topicId: String, subscribed: Int)

    @Query("UPDATE Topic SET pendingSubscribed = NULL")
    abstract fun clearPendingSubscriptions()

    /**
     * Matches rows by primary key; topics with no stored row are ignored.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE, entity = Topic::class)
    abstract fun updatePendingTopics(topics: List<Topic>)

    @Transaction
    open fun updateAll(topics: List<Topic>) {
        // An empty incoming list empties the table.
        if (topics.isNotEmpty()) {
            val topicIds = topics.map { it.topicId }
            // Stored topics keep their current subscription state
            val useMap = topicsById(topicIds).associateBy { it.topicId }
            val newTopics = topics.map {
                // Example: the stored A is subscribed and the incoming list holds A and B. A
                // becomes A with subscribed true, while B has no stored row and maps to null.
                val subscribed = useMap[it.topicId]?.isSubscribed ?: return@map null
                it.withSubscribed(subscribed)
            }.mapIndexed { idx, top -> top ?: topics[idx] }
            insertAll(newTopics)
            // Runs after the insert and removes stored topics that are absent from the incoming
            // list.
            deleteMissing(topicIds)
        } else {
            deleteAll()
        }
    }

    @Transaction
    open fun updateSubscriptions(subscriptions: List<Subscription>) {
        subscriptions.forEach {
            // The Boolean is stored as 1 or 0 in the INTEGER column.
            updateSubscription(it.topicId, if (it.isSubscribed) 1 else 0)
        }
    }
}
