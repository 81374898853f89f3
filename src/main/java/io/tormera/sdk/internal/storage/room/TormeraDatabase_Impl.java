/*
 * Room database implementation that defines a four-table SQLite schema at version 1 and hands out
 * the data-access objects that read and write it. createOpenHelper wraps a RoomOpenHelper delegate
 * around the configured SQLite helper factory. On first open the delegate creates the tables; on
 * every open it checks the on-disk tables against the expected column layout and starts
 * invalidation tracking. createInvalidationTracker names the same four tables for change
 * notifications. clearAllTables and the DAO getters both reach the database through the helper
 * built here. Each DAO is created lazily, once per database instance, behind double-checked
 * locking.
 */
package io.tormera.sdk.internal.storage.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dao.AdvertisingDao;
import dao.AdvertisingDao_Impl;
import dao.AdvertisingEventDao;
import dao.AdvertisingEventDao_Impl;
import dao.AnalyticEventDao;
import dao.AnalyticEventDao_Impl;
import dao.RewardDao;
import dao.RewardDao_Impl;

/**
 * Extends the abstract database type. Every member either supplies a schema or lifecycle hook that
 * Room calls, or serves as a DAO accessor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TormeraDatabase_Impl extends TormeraDatabase {

  // The DAO fields are volatile so that a getter's unlocked read sees a fully constructed instance
  // once another thread has published it. They stay null until the matching getter runs for the
  // first time.
  public volatile RewardDao rewardDao;

  // Holds the same kind of lazily created singleton as rewardDao, filled only by
  // getAdvertisingDao.
  public volatile AdvertisingDao advertisingDao;

  // Filled only by getAdvertisingEventDao, under the same locking scheme.
  public volatile AdvertisingEventDao advertisingEventDao;

  // Filled only by getAnalyticEventDao, under the same locking scheme.
  public volatile AnalyticEventDao analyticEventDao;

  // Builds the helper that the rest of Room uses. The returned object comes from
  // config.sqliteOpenHelperFactory, so the factory chosen when the database was built decides the
  // real SQLite implementation. This class only contributes the callback.
  @Override
  @NonNull
  public SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 passed to Delegate is the schema version. RoomOpenHelper compares it with the version
    // stored in the file and decides whether to run createAllTables, a migration or dropAllTables.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only id, type, contentType, duration and isOutdated are NOT NULL here, and every other
        // column is nullable. These flags must match the notNull arguments in onValidateSchema
        // exactly, or the next open reports a schema mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertising` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `contentType` TEXT NOT NULL, `duration` INTEGER NOT NULL, `campaignId` TEXT, `isOutdated` INTEGER NOT NULL, `sourcehigh` TEXT, `sourcemid` TEXT, `sourcelow` TEXT, `trackerimpression` TEXT, `trackerrewardClick` TEXT, `trackerrewardImpression` TEXT, `trackerskip` TEXT, `trackeradReward` TEXT, `trackervideoStart` TEXT, `trackervideo1stQuartile` TEXT, `trackervideoMidpoint` TEXT, `trackervideo3rdQuartile` TEXT, `trackervideoEnd` TEXT, `configcpi` REAL, `configaudioMuted` INTEGER, `configskipcountdown` INTEGER, `configskipdelay` INTEGER, `configpromptplayback` INTEGER, `configpromptdismiss` INTEGER, `auctionbidCpi` REAL, `auctionbidCpm` INTEGER, `auctionplatform` TEXT, `targetAppstoreId` TEXT, `targetAppiconUrl` TEXT, `targetAppstoreName` TEXT, `assetisMissing` INTEGER, `assetcontentPath` TEXT, `assetassetPath` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAdvertisingEvent` (`id` TEXT NOT NULL, `adId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `eventType` TEXT NOT NULL, `tracker` TEXT NOT NULL, `payload` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableAnalyticEvent` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `cookieId` TEXT NOT NULL, `payload` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `StorableReward` (`id` TEXT NOT NULL, `claimed` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `advertising` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table stores one identity hash row. RoomOpenHelper reads it on open to
        // detect a file written with a different schema.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps the table at a single row even if creation runs again. This
        // string must equal the first hash argument given to RoomOpenHelper below, or the identity
        // check fails.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '229cd75d8bede89b2d4fd495c639f622')");
      }

      // Runs when a destructive migration replaces the schema. It drops the four data tables and
      // then tells the registered callbacks. room_master_table is not dropped here; the later
      // createAllTables call overwrites its row.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `StorableAdvertising`");
        db.execSQL("DROP TABLE IF EXISTS `StorableAdvertisingEvent`");
        db.execSQL("DROP TABLE IF EXISTS `StorableAnalyticEvent`");
        db.execSQL("DROP TABLE IF EXISTS `StorableReward`");
        // mCallbacks is null when no callbacks were added on the builder. The guard skips
        // notification in that case instead of failing.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Called once, after createAllTables, when the database file is new. It only forwards to the
      // registered callbacks.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Order matters here. mDatabase is set first, so that the invalidation tracker is
      // initialised against this connection. User callbacks run last, so they already see a
      // tracked database.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Runs before any migration step. It removes the FTS sync triggers so that schema changes
      // during migration do not trip over them.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing needs to be done after a migration in this schema.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the live schema after creation or migration. For each table it builds the expected
      // TableInfo and compares it with TableInfo.read from the open database. It returns false at
      // the first table that differs, with the expected and found descriptions in the message.
      // RoomOpenHelper then refuses to open the database.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The initial capacity of 34 equals the 34 columns listed below and in the CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsStorableAdvertising = new HashMap<String, TableInfo.Column>(34);
        // Column arguments are name, SQL type, notNull, primary key position, default value and
        // origin. Position 1 marks id as the first and only key column; 0 means the column is not
        // part of the key.
        _columnsStorableAdvertising.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("type", new TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false here because campaignId has no NOT NULL in the CREATE statement.
        // Changing one side without the other makes validation fail.
        _columnsStorableAdvertising.put("campaignId", new TableInfo.Column("campaignId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("isOutdated", new TableInfo.Column("isOutdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcehigh", new TableInfo.Column("sourcehigh", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcemid", new TableInfo.Column("sourcemid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("sourcelow", new TableInfo.Column("sourcelow", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerimpression", new TableInfo.Column("trackerimpression", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerrewardClick", new TableInfo.Column("trackerrewardClick", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerrewardImpression", new TableInfo.Column("trackerrewardImpression", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackerskip", new TableInfo.Column("trackerskip", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackeradReward", new TableInfo.Column("trackeradReward", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideoStart", new TableInfo.Column("trackervideoStart", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideo1stQuartile", new TableInfo.Column("trackervideo1stQuartile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideoMidpoint", new TableInfo.Column("trackervideoMidpoint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideo3rdQuartile", new TableInfo.Column("trackervideo3rdQuartile", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("trackervideoEnd", new TableInfo.Column("trackervideoEnd", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configcpi", new TableInfo.Column("configcpi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configaudioMuted", new TableInfo.Column("configaudioMuted", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configskipcountdown", new TableInfo.Column("configskipcountdown", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configskipdelay", new TableInfo.Column("configskipdelay", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configpromptplayback", new TableInfo.Column("configpromptplayback", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("configpromptdismiss", new TableInfo.Column("configpromptdismiss", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionbidCpi", new TableInfo.Column("auctionbidCpi", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionbidCpm", new TableInfo.Column("auctionbidCpm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("auctionplatform", new TableInfo.Column("auctionplatform", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("targetAppstoreId", new TableInfo.Column("targetAppstoreId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("targetAppiconUrl", new TableInfo.Column("targetAppiconUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("targetAppstoreName", new TableInfo.Column("targetAppstoreName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetisMissing", new TableInfo.Column("assetisMissing", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetcontentPath", new TableInfo.Column("assetcontentPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertising.put("assetassetPath", new TableInfo.Column("assetassetPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // There are no foreign keys or indices, so both sets are empty. An index added to the
        // table only through SQL would make the equality check below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAdvertising = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAdvertising = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAdvertising = new TableInfo("StorableAdvertising", _columnsStorableAdvertising, _foreignKeysStorableAdvertising, _indicesStorableAdvertising);
        final TableInfo _existingStorableAdvertising = TableInfo.read(db, "StorableAdvertising");
        // TableInfo equality compares the table name, columns, foreign keys and indices. Any
        // difference in type, nullability or key position counts as a mismatch.
        if (!_infoStorableAdvertising.equals(_existingStorableAdvertising)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableAdvertising(io.tormera.sdk.internal.storage.database.StorableAdvertising).\n"
                  + " Expected:\n" + _infoStorableAdvertising + "\n"
                  + " Found:\n" + _existingStorableAdvertising);
        }
        // Eight columns, all NOT NULL, with id as the single key column, matching the second
        // CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsStorableAdvertisingEvent = new HashMap<String, TableInfo.Column>(8);
        _columnsStorableAdvertisingEvent.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("adId", new TableInfo.Column("adId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("eventType", new TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("tracker", new TableInfo.Column("tracker", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAdvertisingEvent.put("cookieId", new TableInfo.Column("cookieId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAdvertisingEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAdvertisingEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAdvertisingEvent = new TableInfo("StorableAdvertisingEvent", _columnsStorableAdvertisingEvent, _foreignKeysStorableAdvertisingEvent, _indicesStorableAdvertisingEvent);
        final TableInfo _existingStorableAdvertisingEvent = TableInfo.read(db, "StorableAdvertisingEvent");
        if (!_infoStorableAdvertisingEvent.equals(_existingStorableAdvertisingEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableAdvertisingEvent(io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent).\n"
                  + " Expected:\n" + _infoStorableAdvertisingEvent + "\n"
                  + " Found:\n" + _existingStorableAdvertisingEvent);
        }
        // Six columns, all NOT NULL, matching the third CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsStorableAnalyticEvent = new HashMap<String, TableInfo.Column>(6);
        _columnsStorableAnalyticEvent.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("cookieId", new TableInfo.Column("cookieId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableAnalyticEvent.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableAnalyticEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableAnalyticEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableAnalyticEvent = new TableInfo("StorableAnalyticEvent", _columnsStorableAnalyticEvent, _foreignKeysStorableAnalyticEvent, _indicesStorableAnalyticEvent);
        final TableInfo _existingStorableAnalyticEvent = TableInfo.read(db, "StorableAnalyticEvent");
        if (!_infoStorableAnalyticEvent.equals(_existingStorableAnalyticEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableAnalyticEvent(io.tormera.sdk.internal.storage.database.StorableAnalyticEvent).\n"
                  + " Expected:\n" + _infoStorableAnalyticEvent + "\n"
                  + " Found:\n" + _existingStorableAnalyticEvent);
        }
        // Four columns, all NOT NULL, matching the fourth CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsStorableReward = new HashMap<String, TableInfo.Column>(4);
        _columnsStorableReward.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("claimed", new TableInfo.Column("claimed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStorableReward.put("advertising", new TableInfo.Column("advertising", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStorableReward = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStorableReward = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStorableReward = new TableInfo("StorableReward", _columnsStorableReward, _foreignKeysStorableReward, _indicesStorableReward);
        final TableInfo _existingStorableReward = TableInfo.read(db, "StorableReward");
        if (!_infoStorableReward.equals(_existingStorableReward)) {
          return new RoomOpenHelper.ValidationResult(false, "StorableReward(io.tormera.sdk.internal.storage.database.StorableReward).\n"
                  + " Expected:\n" + _infoStorableReward + "\n"
                  + " Found:\n" + _existingStorableReward);
        }
        // Reached only when all four tables matched. Open then proceeds normally.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "229cd75d8bede89b2d4fd495c639f622", "4f1e581e1d702c0d6fb04612092cd1df");
    // config.name becomes the database file name. A null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // No shadow tables or views exist, so both maps are empty. The four names listed are the only
  // tables whose changes the tracker reports.
  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "StorableAdvertising","StorableAdvertisingEvent","StorableAnalyticEvent","StorableReward");
  }

  // Empties every data table but keeps the schema. assertNotMainThread throws on the main thread
  // unless main-thread queries were allowed on the builder.
  @Override
  public void clearAllTables() {
    assertNotMainThread();
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    // The four deletes run in one transaction, so they take effect together or not at all. If one
    // throws, endTransaction in finally rolls the others back because setTransactionSuccessful was
    // never reached.
    try {
      beginTransaction();
      _db.execSQL("DELETE FROM `StorableAdvertising`");
      _db.execSQL("DELETE FROM `StorableAdvertisingEvent`");
      _db.execSQL("DELETE FROM `StorableAnalyticEvent`");
      _db.execSQL("DELETE FROM `StorableReward`");
      setTransactionSuccessful();
    } finally {
      endTransaction();
      // The FULL checkpoint moves write-ahead log content into the main file before VACUUM. The
      // returned cursor is closed straight away because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when the caller still holds an outer
      // transaction, for example when this method is called from within runInTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Each of the four DAOs maps to an empty list, so Room has no type converters to supply to any
  // of them.
  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(RewardDao.class, Collections.emptyList());
    _typeConvertersMap.put(AdvertisingDao.class, Collections.emptyList());
    _typeConvertersMap.put(AdvertisingEventDao.class, Collections.emptyList());
    _typeConvertersMap.put(AnalyticEventDao.class, Collections.emptyList());
    return _typeConvertersMap;
  }

  // The empty set means no auto-migration spec classes are required.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // There are no automatic migrations, so any version change has to be handled by migrations
  // registered on the builder, or by destructive migration.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList(new Migration[0]);
  }

  // Double-checked locking: the first read avoids the lock once the DAO exists. The second check
  // inside the lock stops two racing callers from each creating an instance. The DAO receives this
  // database so it can run its queries through it.
  @Override
  public RewardDao getRewardDao() {
    if (rewardDao != null) {
      return rewardDao;
    } else {
      synchronized(this) {
        if(rewardDao == null) {
          rewardDao = new RewardDao_Impl(this);
        }
        return rewardDao;
      }
    }
  }

  // Same lazy, locked creation as getRewardDao, applied to advertisingDao.
  @Override
  public AdvertisingDao getAdvertisingDao() {
    if (advertisingDao != null) {
      return advertisingDao;
    } else {
      synchronized(this) {
        if(advertisingDao == null) {
          advertisingDao = new AdvertisingDao_Impl(this);
        }
        return advertisingDao;
      }
    }
  }

  // Same pattern, creating advertisingEventDao at most once per database instance.
  @Override
  public AdvertisingEventDao getAdvertisingEventDao() {
    if (advertisingEventDao != null) {
      return advertisingEventDao;
    } else {
      synchronized(this) {
        if(advertisingEventDao == null) {
          advertisingEventDao = new AdvertisingEventDao_Impl(this);
        }
        return advertisingEventDao;
      }
    }
  }

  // Same pattern, creating analyticEventDao at most once per database instance.
  @Override
  public AnalyticEventDao getAnalyticEventDao() {
    if (analyticEventDao != null) {
      return analyticEventDao;
    } else {
      synchronized(this) {
        if(analyticEventDao == null) {
          analyticEventDao = new AnalyticEventDao_Impl(this);
        }
        return analyticEventDao;
      }
    }
  }
}
