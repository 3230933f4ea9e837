/*
 * Moves the database from schema version 1 to version 2 by adding a nullable pendingSubscribed
 * column to the Topic table.
 */
package com.quavaren.push.repository;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("unused")
final class PushDatabase_AutoMigration_1_2_Impl extends Migration {
    public PushDatabase_AutoMigration_1_2_Impl() {
        super(1, 2);
    }

    @Override
    public void migrate(@NonNull final SupportSQLiteDatabase db) {
        // DEFAULT NULL leaves every existing row with no pending choice, so isSubscribed keeps
        // reporting the stored flag for those rows.
        db.execSQL("ALTER TABLE `Topic` ADD COLUMN `pendingSubscribed` INTEGER DEFAULT NULL");
    }
}
