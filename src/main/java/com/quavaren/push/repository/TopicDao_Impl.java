/*
 * Implements the topic DAO on top of RoomDatabase by turning each method into SQL against the
 * topic table. Every write runs inside a transaction that commits only after
 * setTransactionSuccessful, so a failure rolls the whole batch back. Fixed statements are set up
 * once in the constructor and then acquired and released around each call. Queries that take a
 * variable number of ids are built per call, with one placeholder per id. Rows are mapped to Topic
 * by column name, and a NULL pendingSubscribed stays null; getAll returns LiveData that reruns its
 * query whenever the topic table changes.
 */
package com.quavaren.push.repository;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TopicDao_Impl extends TopicDao {
  // The database that every statement, transaction and change notification goes through.
  private final RoomDatabase __db;

  // Binds all six columns of a Topic into an INSERT OR REPLACE, so inserting an existing topic_id
  // overwrites that row.
  private final EntityInsertionAdapter<Topic> __insertionAdapterOfTopic;

  // Updates the row whose topic_id matches the entity. The id is bound twice: once as the new
  // value and once as the key.
  private final EntityDeletionOrUpdateAdapter<Topic> __updateAdapterOfTopic;

  // Shared statements have no variable parts and are reused across calls. Each caller must release
  // the statement it acquires.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfUpdateSubscription;

  private final SharedSQLiteStatement __preparedStmtOfClearPendingSubscriptions;

  public TopicDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTopic = new EntityInsertionAdapter<Topic>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Topic` (`topic_id`,`name`,`display_name`,`description`,`subscribed`,`pendingSubscribed`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final Topic entity) {
        // topic_id is the non-null primary key, so it is bound without a null check; the text
        // columns turn null into SQL NULL.
        statement.bindString(1, entity.getTopicId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDisplayName());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        // Column 5 receives isSubscribed(), which is the pending value whenever one exists, not
        // the raw subscribed field. For example, subscribed=false with pending=true stores
        // subscribed=1 and pendingSubscribed=1.
        final int _tmp = entity.isSubscribed() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final Integer _tmp_1;
        // A Boolean needs three states here: null becomes SQL NULL, and true and false become 1
        // and 0.
        if (entity.getPendingSubscribed() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getPendingSubscribed() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
      }
    };
    this.__updateAdapterOfTopic = new EntityDeletionOrUpdateAdapter<Topic>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "UPDATE OR REPLACE `Topic` SET `topic_id` = ?,`name` = ?,`display_name` = ?,`description` = ?,`subscribed` = ?,`pendingSubscribed` = ? WHERE `topic_id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, final Topic entity) {
        statement.bindString(1, entity.getTopicId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDisplayName());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDescription());
        }
        final int _tmp = entity.isSubscribed() ? 1 : 0;
        statement.bindLong(5, _tmp);
        final Integer _tmp_1;
        if (entity.getPendingSubscribed() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getPendingSubscribed() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
        // Parameter 7 is the WHERE key, so a topic with no matching row updates nothing.
        statement.bindString(7, entity.getTopicId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM topic";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateSubscription = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the confirmed flag and drops any pending choice in one statement, so the row's
        // effective state becomes the new flag.
        final String _query = "UPDATE topic SET subscribed = ?, pendingSubscribed = Null WHERE topic_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearPendingSubscriptions = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // There is no WHERE clause, so this clears the pending choice on every row.
        final String _query = "UPDATE topic SET pendingSubscribed = Null";
        return _query;
      }
    };
  }

  // Empty because every column is a string or an integer, and neither needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void clearPendingSubscriptions() {
    // Throws if a suspending transaction is in progress, before any statement is acquired.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearPendingSubscriptions.acquire();
    try {
      // The inner finally always ends the transaction, and without setTransactionSuccessful the
      // update is rolled back. The outer finally returns the shared statement even when the update
      // throws.
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfClearPendingSubscriptions.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // Removes every row; observers of getAll are then given an empty list.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void deleteMissing(final List<String> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = new StringBuilder();
    // For example, ids [a, b] give DELETE FROM topic WHERE topic_id NOT IN (?,?), with a bound to
    // 1 and b bound to 2. This deletes every topic whose id is not in the list.
    _stringBuilder.append("DELETE FROM topic WHERE topic_id NOT IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call because the number of placeholders varies with the size of ids.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      _stmt.bindString(_argIndex, _item);
      _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<Topic>> getAll() {
    final String _sql = "SELECT * FROM topic ORDER BY name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the topic table: each change reruns the callable and posts a new list. false means
    // the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"topic"}, false, new Callable<List<Topic>>() {
      @Override
      @Nullable
      public List<Topic> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topic_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
          final int _cursorIndexOfPendingSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSubscribed");
          // Sized to the row count so that the list does not grow while rows are added.
          final List<Topic> _result = new ArrayList<Topic>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _tmpTopicId;
            _tmpTopicId = _cursor.getString(_cursorIndexOfTopicId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final boolean _tmpSubscribed;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSubscribed);
            // Any nonzero integer reads as true.
            _tmpSubscribed = _tmp != 0;
            final Boolean _tmpPendingSubscribed;
            final Integer _tmp_1;
            // isNull is checked first because getInt cannot represent NULL, and a NULL pending
            // value must stay distinct from false.
            if (_cursor.isNull(_cursorIndexOfPendingSubscribed)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfPendingSubscribed);
            }
            if (_tmp_1 == null) {
              _tmpPendingSubscribed = null;
            } else {
              _tmpPendingSubscribed = _tmp_1 != 0;
            }
            _result.add(new Topic(_tmpTopicId,_tmpName,_tmpDisplayName,_tmpDescription,_tmpSubscribed,_tmpPendingSubscribed));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Returns the pooled query only once the callable is collected, because every rerun reuses
        // the same query.
        _statement.release();
      }
    });
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(*) FROM topic";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      // COUNT yields one row; the 0 fallback covers a cursor that has none.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getPendingCount() {
    // Counts topics whose local choice has not yet been cleared.
    final String _sql = "SELECT COUNT(*) FROM topic WHERE pendingSubscribed IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final List<? extends Topic> topics) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // One transaction covers the whole list, so either all the topics are written or, on
      // failure, none are.
      __insertionAdapterOfTopic.insert(topics);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Topic> topicsById(final List<String> ids) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM topic WHERE topic_id in (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // For example, three ids give IN (?,?,?) and an argument count of 3, which sizes the query's
    // argument slots.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : ids) {
      _statement.bindString(_argIndex, _item);
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      final int _cursorIndexOfTopicId = CursorUtil.getColumnIndexOrThrow(_cursor, "topic_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "subscribed");
      final int _cursorIndexOfPendingSubscribed = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSubscribed");
      // Ids with no row are simply absent from the result. Without ORDER BY, the result order need
      // not follow the order of ids.
      final List<Topic> _result = new ArrayList<Topic>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _tmpTopicId;
        _tmpTopicId = _cursor.getString(_cursorIndexOfTopicId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final boolean _tmpSubscribed;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfSubscribed);
        _tmpSubscribed = _tmp != 0;
        final Boolean _tmpPendingSubscribed;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPendingSubscribed)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfPendingSubscribed);
        }
        if (_tmp_1 == null) {
          _tmpPendingSubscribed = null;
        } else {
          _tmpPendingSubscribed = _tmp_1 != 0;
        }
        _result.add(new Topic(_tmpTopicId,_tmpName,_tmpDisplayName,_tmpDescription,_tmpSubscribed,_tmpPendingSubscribed));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateAll(final List<? extends Topic> topics) {
    __db.beginTransaction();
    try {
      // Runs the inherited implementation inside one transaction, so all of its writes commit
      // together or not at all.
      super.updateAll(topics);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePendingTopics(final List<? extends Topic> pendingTopics) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Updates each topic by its topic_id within the same transaction; topics that have no row
      // are skipped.
      __updateAdapterOfTopic.handleMultiple(pendingTopics);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSubscription(final String id, final int subscribed) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSubscription.acquire();
    // subscribed is bound exactly as given, and readers treat any nonzero value as true.
    _stmt.bindLong(1, subscribed);
    _stmt.bindString(2, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfUpdateSubscription.release(_stmt);
    }
  }

  @Override
  public void updateSubscriptions(final List<? extends Subscription> subscriptions) {
    __db.beginTransaction();
    try {
      // Wraps the inherited subscription logic in a single transaction, the same way updateAll
      // does.
      super.updateSubscriptions(subscriptions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
