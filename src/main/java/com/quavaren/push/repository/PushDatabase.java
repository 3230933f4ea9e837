/*
 * Declares the Room database that holds the Topic table at schema version 2, with an automatic
 * migration from version 1, and exposes its topic DAO.
 */
package com.quavaren.push.repository;

import androidx.room.AutoMigration;
import androidx.room.Database;
import androidx.room.RoomDatabase;

import com.quavaren.push.model.Topic;

@Database(entities = {Topic.class}, version = 2, autoMigrations = {
        @AutoMigration(from = 1, to = 2)
})
public abstract class PushDatabase extends RoomDatabase {

    public abstract TopicDao topicDao();
}
