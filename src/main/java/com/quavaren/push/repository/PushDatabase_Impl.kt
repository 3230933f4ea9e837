/*
 * Creates and opens the Room database that stores push topics, which has one `Topic` table at
 * schema version 2. `createOpenHelper` builds a `RoomOpenHelper` whose delegate creates, drops,
 * opens and validates that table, then passes it to the SQLite helper factory from the
 * configuration. Each open stores the database handle and starts the invalidation tracker, which
 * watches `Topic` so that observing queries refresh. Version 1 databases reach version 2 through
 * one auto-migration. The topic DAO is built lazily and then shared for the life of the database
 * object.
 */
package com.quavaren.push.repository

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

@Suppress("ClassNaming")
internal class PushDatabase_Impl : PushDatabase() {
    /**
     * Holds the cached DAO. It is volatile so that the unlocked read in `topicDao` sees an
     * instance that another thread wrote inside the synchronized block.
     */
    @Volatile
    private var _topicDao: TopicDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // The two hash strings identify the expected schema; on open they are compared with the
        // hash stored in `room_master_table` to detect a changed schema.
        val _openCallback = androidx.room.RoomOpenHelper(
            config,
            object : androidx.room.RoomOpenHelper.Delegate(2) {
                override fun createAllTables(db: SupportSQLiteDatabase) {
                    // `topic_id` is the only primary key and the only non-null text column; a NULL
                    // `pendingSubscribed` means no subscription change is waiting.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `Topic` (`topic_id` TEXT NOT NULL, `name` TEXT, `display_name` TEXT, `description` TEXT, `subscribed` INTEGER NOT NULL, `pendingSubscribed` INTEGER, PRIMARY KEY(`topic_id`))")
                    db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                    // Records the schema hash so that later opens can check it; `INSERT OR
                    // REPLACE` keeps a single master row rather than adding another.
                    db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a6c9ed2bcac6daeeba874223f45bf009')")
                }

                // Runs on destructive migration: it removes the table, then notifies any
                // registered callbacks.
                override fun dropAllTables(db: SupportSQLiteDatabase) {
                    db.execSQL("DROP TABLE IF EXISTS `Topic`")
                    // `mCallbacks` is null when no callbacks were registered, so the loops are
                    // skipped.
                    if (mCallbacks != null) {
                        for (_callback in mCallbacks!!) {
                            _callback.onDestructiveMigration(db)
                        }
                    }
                }

                override fun onCreate(db: SupportSQLiteDatabase) {
                    if (mCallbacks != null) {
                        for (_callback in mCallbacks!!) {
                            _callback.onCreate(db)
                        }
                    }
                }

                override fun onOpen(db: SupportSQLiteDatabase) {
                    // The database handle must be stored before the tracker is initialised on the
                    // same connection, and both must happen before user callbacks run.
                    mDatabase = db
                    internalInitInvalidationTracker(db)
                    if (mCallbacks != null) {
                        for (_callback in mCallbacks!!) {
                            _callback.onOpen(db)
                        }
                    }
                }

                override fun onPreMigrate(db: SupportSQLiteDatabase) {
                    // Removes Room's FTS sync triggers before migrations change tables.
                    dropFtsSyncTriggers(db)
                }

                override fun onPostMigrate(db: SupportSQLiteDatabase) {
                }

                // Builds the table shape the code expects and compares it with the shape actually
                // on disk, failing the open if they differ.
                override fun onValidateSchema(db: SupportSQLiteDatabase): androidx.room.RoomOpenHelper.ValidationResult {
                    val _columnsTopic: HashMap<String, TableInfo.Column> = HashMap(6)
                    // A primary-key position of 1 marks `topic_id` as the single key column; every
                    // other column uses 0.
                    _columnsTopic.put(
                        "topic_id",
                        TableInfo.Column(
                            "topic_id",
                            "TEXT",
                            true,
                            1,
                            null,
                            TableInfo.CREATED_FROM_ENTITY
                        )
                    )
                    _columnsTopic.put(
                        "name",
                        TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY)
                    )
                    _columnsTopic.put(
                        "display_name",
                        TableInfo.Column(
                            "display_name",
                            "TEXT",
                            false,
                            0,
                            null,
                            TableInfo.CREATED_FROM_ENTITY
                        )
                    )
                    _columnsTopic.put(
                        "description",
                        TableInfo.Column(
                            "description",
                            "TEXT",
                            false,
                            0,
                            null,
                            TableInfo.CREATED_FROM_ENTITY
                        )
                    )
                    // `subscribed` is declared non-null to match `INTEGER NOT NULL` in the CREATE
                    // statement; a mismatch here would fail validation.
                    _columnsTopic.put(
                        "subscribed",
                        TableInfo.Column(
                            "subscribed",
                            "INTEGER",
                            true,
                            0,
                            null,
                            TableInfo.CREATED_FROM_ENTITY
                        )
                    )
                    _columnsTopic.put(
                        "pendingSubscribed",
                        TableInfo.Column(
                            "pendingSubscribed",
                            "INTEGER",
                            false,
                            0,
                            null,
                            TableInfo.CREATED_FROM_ENTITY
                        )
                    )
                    val _foreignKeysTopic: HashSet<TableInfo.ForeignKey> = HashSet(0)
                    val _indicesTopic: HashSet<TableInfo.Index> = HashSet(0)
                    val _infoTopic: TableInfo = TableInfo("Topic", _columnsTopic, _foreignKeysTopic, _indicesTopic)
                    // Reads the live column, foreign-key and index definitions of `Topic` from the
                    // opened database.
                    val _existingTopic: TableInfo = TableInfo.read(db, "Topic")
                    if (!_infoTopic.equals(_existingTopic)) {
                        // The failure message shows both the expected and the found table info, to
                        // help diagnose schema drift.
                        return androidx.room.RoomOpenHelper.ValidationResult(false, "Topic(com.quavaren.push.model.Topic).\n" + " Expected:\n" + _infoTopic + "\n" + " Found:\n" + _existingTopic)
                    }
                    return androidx.room.RoomOpenHelper.ValidationResult(true, null)
                }
            },
            "a6c9ed2bcac6daeeba874223f45bf009",
            "681650194d10c10743123b8a9da35bfa"
        )
        val _sqliteConfig: SupportSQLiteOpenHelper.Configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(_openCallback)
            .build()
        // The configured factory decides the actual SQLite implementation.
        val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
        return _helper
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: HashMap<String, String> = HashMap(0)
        val _viewTables: HashMap<String, Set<String>> = HashMap(0)
        // Registers `Topic` as the only observed table, with no shadow or view tables.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Topic")
    }

    public override fun clearAllTables() {
        // Throws when called on the main thread, because the delete and the VACUUM block.
        super.assertNotMainThread()
        val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
        try {
            super.beginTransaction()
            _db.execSQL("DELETE FROM `Topic`")
            super.setTransactionSuccessful()
        } finally {
            super.endTransaction()
            // The checkpoint and the VACUUM run after `endTransaction`. VACUUM cannot run inside a
            // transaction, so it is skipped while an outer transaction is still open.
            _db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM")
            }
        }
    }

    protected override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
        val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap()
        // Lets Room check that every type converter `TopicDao_Impl` reports as required has been
        // provided.
        _typeConvertersMap.put(TopicDao::class.java, TopicDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> = HashSet()
        return _autoMigrationSpecsSet
    }

    public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = ArrayList()
        // The only migration path is the generated 1→2 auto-migration, and it needs no spec.
        _autoMigrations.add(PushDatabase_AutoMigration_1_2_Impl())
        return _autoMigrations
    }

    /**
     * Uses double-checked locking: the fast path skips the lock once the DAO exists, and the
     * second null check under the lock stops two threads from each building an instance.
     */
    override fun topicDao(): TopicDao {
        if (_topicDao != null) {
            return _topicDao!!
        } else {
            synchronized(this) {
                if(_topicDao == null) {
                    _topicDao = TopicDao_Impl(this)
                }
                return _topicDao!!
            }
        }
    }
}
