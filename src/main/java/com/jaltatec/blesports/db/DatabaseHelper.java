/*
 * Opens the app's SQLite database through ORMLite, builds all fourteen tables on a fresh install,
 * migrates older schemas forward, and hands out one cached DAO per entity table. Callers get the
 * shared instance from getHelper, which asks OpenHelperManager for it with the application
 * context, and then call the typed getters. Each getter builds its DAO on first use and reuses it
 * until close clears them all. SQLiteOpenHelper drives onCreate and onUpgrade when the stored
 * version differs from DATABASE_VERSION. Both turn an SQLException into a RuntimeException, so a
 * failed schema step makes opening the database fail.
 */
package com.jaltatec.blesports.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "sports.db";
    /**
     * Raising this number makes existing installs run onUpgrade with their old value, so each bump
     * needs a matching oldVersion < N block there; fresh installs go straight to onCreate and
     * never run the upgrade steps.
     */
    private static final int DATABASE_VERSION = 7;

    /**
     * Lazily filled DAO caches, one per table, set by the getters below and reset to null in
     * close; the second type argument is the id type each DAO is keyed by.
     */
    private RuntimeExceptionDao<PedometerEntity, String> PedometerDao = null;
    private RuntimeExceptionDao<PedometerDetailEntity, String> PedometerDetailDao = null;
    private RuntimeExceptionDao<SleepEntity, String> sleepDao = null;
    private RuntimeExceptionDao<SleepDetailEntity, String> sleepDetailDao = null;
    private RuntimeExceptionDao<HeartRateEntity, String> heartRateDao = null;
    /**
     * Keyed by Void, so unlike the String-keyed DAOs this one is not tied to an id column.
     */
    private RuntimeExceptionDao<RankEntity, Void> rankDao = null;
    private RuntimeExceptionDao<TrackEntity, String> trackDao = null;
    private RuntimeExceptionDao<RouteEntity, String> routeDao = null;
    private RuntimeExceptionDao<PoiEntity, String> poiDao = null;
    private RuntimeExceptionDao<TrackTodayEntity, String> trackTodayDao = null;
    private RuntimeExceptionDao<HrmIntervalEntity, String> hrmIntervalDao = null;
    private RuntimeExceptionDao<HrmDynamicEntity, String> hrmDynamicDao = null;
    private RuntimeExceptionDao<TriathlonEntity, String> triathlonDao = null;
    private RuntimeExceptionDao<LapEntity, String> lapDao = null;

    /**
     * Process-wide instance handed out by getHelper; close does not clear it, so later getHelper
     * calls return this same object.
     */
    private static DatabaseHelper databaseHelper;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns the shared helper, creating it on the first call through OpenHelperManager with the
     * application instance as context rather than any caller's context.
     */
    public static DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(
                    BleSportsApplication.getInstance(),
                    DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Runs only when no database exists yet and builds every table at the current schema, so the
     * columns that onUpgrade adds with ALTER come straight from the entity fields here.
     * SQLiteOpenHelper runs this inside a transaction, so rethrowing the failure rolls back any
     * tables already created.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            TableUtils.createTable(connectionSource, PedometerEntity.class);
            TableUtils.createTable(connectionSource, PedometerDetailEntity.class);
            TableUtils.createTable(connectionSource, SleepEntity.class);
            TableUtils.createTable(connectionSource, SleepDetailEntity.class);
            TableUtils.createTable(connectionSource, HeartRateEntity.class);
            TableUtils.createTable(connectionSource, RankEntity.class);
            TableUtils.createTable(connectionSource, TrackEntity.class);
            TableUtils.createTable(connectionSource, RouteEntity.class);
            TableUtils.createTable(connectionSource, PoiEntity.class);
            TableUtils.createTable(connectionSource, TrackTodayEntity.class);
            TableUtils.createTable(connectionSource, HrmIntervalEntity.class);
            TableUtils.createTable(connectionSource, HrmDynamicEntity.class);
            TableUtils.createTable(connectionSource, TriathlonEntity.class);
            TableUtils.createTable(connectionSource, LapEntity.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Brings an older schema up to version 7, inside SQLiteOpenHelper's transaction, so one
     * failing step rolls back them all. The version-1 branch creates, as whole tables from the
     * current entity classes, the eight tables onCreate lists after rank, with no column changes.
     * Any later version falls through the cumulative checks in order. For example, oldVersion 4
     * skips the first two blocks, adds the three cadence columns to track, then creates the
     * triathlon and lap tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (L.isDebug)
                L.i(DatabaseHelper.class.getName(), "onUpgrade");

            if (oldVersion == 1) {
                TableUtils.createTable(connectionSource, TrackEntity.class);
                TableUtils.createTable(connectionSource, RouteEntity.class);
                TableUtils.createTable(connectionSource, PoiEntity.class);
                TableUtils.createTable(connectionSource, TrackTodayEntity.class);
                TableUtils.createTable(connectionSource, HrmIntervalEntity.class);
                TableUtils.createTable(connectionSource, HrmDynamicEntity.class);
                TableUtils.createTable(connectionSource, TriathlonEntity.class);
                TableUtils.createTable(connectionSource, LapEntity.class);

            } else {

                // Databases older than version 3 have a track table without these columns; they
                // are added in place so existing rows are kept. These calls go through the DAO,
                // whose failures arrive as unchecked exceptions rather than through the catch
                // below.
                if (oldVersion < 3) {
                    getTrackDao().executeRaw("ALTER TABLE `track` ADD COLUMN name TEXT;");
                    getTrackDao().executeRaw("ALTER TABLE `track` ADD COLUMN total_point INT;");
                }

                if (oldVersion < 4) {
                    TableUtils.createTable(connectionSource, HrmDynamicEntity.class);
                }

                if (oldVersion < 5) {
                    getTrackDao().executeRaw("ALTER TABLE `track` ADD COLUMN cadence_max INT;");
                    getTrackDao().executeRaw("ALTER TABLE `track` ADD COLUMN cadence_min INT;");
                    getTrackDao().executeRaw("ALTER TABLE `track` ADD COLUMN cadence_avg INT;");
                }

                // TriathlonEntity and LapEntity extend TrackEntity, and ORMLite includes
                // superclass fields, so these tables are created with every track column, cadence
                // included, and need no ALTER steps of their own.
                if (oldVersion < 6) {
                    TableUtils.createTable(connectionSource, TriathlonEntity.class);
                }

                if (oldVersion < 7) {
                    TableUtils.createTable(connectionSource, LapEntity.class);
                }
            }

        } catch (SQLException e) {
            L.e(DatabaseHelper.class.getName(), "Can't upgrade databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Every getter follows this pattern: build the DAO through getRuntimeExceptionDao on the first
     * call, keep it in its field, and return the kept one afterwards; its methods throw
     * RuntimeException instead of SQLException.
     */
    public RuntimeExceptionDao<PedometerEntity, String> getPedometerDao() {
        if (PedometerDao == null) {
            PedometerDao = getRuntimeExceptionDao(PedometerEntity.class);
        }
        return PedometerDao;
    }

    public RuntimeExceptionDao<PedometerDetailEntity, String> getPedometerDetailDao() {
        if (PedometerDetailDao == null) {
            PedometerDetailDao = getRuntimeExceptionDao(PedometerDetailEntity.class);
        }
        return PedometerDetailDao;
    }

    public RuntimeExceptionDao<SleepEntity, String> getSleepDao() {
        if (sleepDao == null) {
            sleepDao = getRuntimeExceptionDao(SleepEntity.class);
        }
        return sleepDao;
    }

    public RuntimeExceptionDao<SleepDetailEntity, String> getSleepDetailDao() {
        if (sleepDetailDao == null) {
            sleepDetailDao = getRuntimeExceptionDao(SleepDetailEntity.class);
        }
        return sleepDetailDao;
    }

    public RuntimeExceptionDao<HeartRateEntity, String> getHeartRateDao() {
        if (heartRateDao == null) {
            heartRateDao = getRuntimeExceptionDao(HeartRateEntity.class);
        }
        return heartRateDao;
    }

    public RuntimeExceptionDao<RankEntity, Void> getRankDao() {
        if (rankDao == null) {
            rankDao = getRuntimeExceptionDao(RankEntity.class);
        }
        return rankDao;
    }

    /**
     * Also called from onUpgrade for the raw ALTER statements, so during an upgrade this cache is
     * filled before any other caller asks for it.
     */
    public RuntimeExceptionDao<TrackEntity, String> getTrackDao() {
        if (trackDao == null) {
            trackDao = getRuntimeExceptionDao(TrackEntity.class);
        }
        return trackDao;
    }

    public RuntimeExceptionDao<RouteEntity, String> getRouteDao() {
        if (routeDao == null) {
            routeDao = getRuntimeExceptionDao(RouteEntity.class);
        }
        return routeDao;
    }

    public RuntimeExceptionDao<PoiEntity, String> getPoiDao() {
        if (poiDao == null) {
            poiDao = getRuntimeExceptionDao(PoiEntity.class);
        }
        return poiDao;
    }

    public RuntimeExceptionDao<TrackTodayEntity, String> getTrackTodayDao() {
        if (trackTodayDao == null) {
            trackTodayDao = getRuntimeExceptionDao(TrackTodayEntity.class);
        }
        return trackTodayDao;
    }

    public RuntimeExceptionDao<HrmIntervalEntity, String> getHrmIntervalDao() {
        if (hrmIntervalDao == null) {
            hrmIntervalDao = getRuntimeExceptionDao(HrmIntervalEntity.class);
        }
        return hrmIntervalDao;
    }

    public RuntimeExceptionDao<HrmDynamicEntity, String> getHrmDynamicDao() {
        if (hrmDynamicDao == null) {
            hrmDynamicDao = getRuntimeExceptionDao(HrmDynamicEntity.class);
        }
        return hrmDynamicDao;
    }

    public RuntimeExceptionDao<TriathlonEntity, String> getTriathlonDao() {
        if (triathlonDao == null) {
            triathlonDao = getRuntimeExceptionDao(TriathlonEntity.class);
        }
        return triathlonDao;
    }

    public RuntimeExceptionDao<LapEntity, String> getLapDao() {
        if (lapDao == null) {
            lapDao = getRuntimeExceptionDao(LapEntity.class);
        }
        return lapDao;
    }

    /**
     * Closes the connection through the superclass and drops every cached DAO, so the next getter
     * call builds a fresh one; the static instance from getHelper stays in place.
     */
    @Override
    public void close() {
        super.close();
        PedometerDao = null;
        PedometerDetailDao = null;
        sleepDao = null;
        sleepDetailDao = null;
        heartRateDao = null;
        rankDao = null;
        trackDao = null;
        routeDao = null;
        poiDao = null;
        trackTodayDao = null;
        hrmIntervalDao = null;
        hrmDynamicDao = null;
        triathlonDao = null;
        lapDao = null;
    }
}
