/*
 * Keeps one daily track record per compact date string and moves between recorded days.
 * saveTrackTodayData first looks up the day's row, then creates it or, when the step count
 * differs, updates it under the stored guid. The next and previous lookups filter the date column
 * with gt or lt and sort on it as text; the getters parse stored dates as yyyyMMdd, and in that
 * fixed-width form text order matches day order. SQL errors are printed and turned into a null
 * result or a partial list.
 */
package com.jaltatec.blesports.pedometer;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.TrackTodayEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackTodayBiz extends SyncBiz<TrackTodayEntity> {
    private static final String TAG = "TrackTodayBiz";
    private static TrackTodayBiz instance;

    private TrackTodayBiz() {
        dao = DatabaseHelper.getHelper().getTrackTodayDao();
    }

    public static TrackTodayBiz getInstance() {
        if (instance == null) {
            instance = new TrackTodayBiz();
        }
        return instance;
    }

    public void saveTrackTodayData(TrackTodayEntity entity) {
        //Check if exists
        TrackTodayEntity dbEntity = getTrackTodayEntity(entity.getDate());
        if (dbEntity == null) {
            dao.create(entity);
            if (L.isDebug) {
                L.i("insert TrackTodayData: date=%s", entity.getDate());
            }
        } else {
            // Only the step count is compared. An entity that differs in other fields but has the
            // same step is not written.
            if (dbEntity.getStep() != entity.getStep()) {
                // Gives the incoming entity the stored row's guid before updating, so the update
                // is tied to the existing record and not to whatever guid the caller set.
                entity.setGuid(dbEntity.getGuid());
                dao.update(entity);

                if (L.isDebug) {
                    L.i("update TrackTodayData: date=%s", entity.getDate());
                }
            }
        }
    }

    public TrackTodayEntity getTrackTodayDataByDate(Date date) {
        String compatDate = DateUtil.formatCompatDateString(date);
        return getTrackTodayEntity(compatDate);
    }

    /**
     * Returns the first matching row, or null when the list is null or empty.
     */
    private TrackTodayEntity getTrackTodayEntity(String compatDate) {
        List<TrackTodayEntity> list = dao.queryForEq("date", compatDate);
        TrackTodayEntity ret = null;
        if (list != null && list.size() > 0) {
            ret = list.get(0);
        }
        return ret;
    }

    /**
     * Get the next tracktoday info by given date, you can use it navigate
     * between the exist track info
     */
    public TrackTodayEntity getNextTrackTodayData(Date date) {
        QueryBuilder<TrackTodayEntity, String> qb = dao.queryBuilder();
        try {
            // Strictly later days only, so the given day itself is never returned.
            qb.where().gt("date", DateUtil.formatCompatDateString(date));
            qb.orderBy("date", true);

            // With ascending order, the first row is the nearest later day. The result is null
            // when none exists.
            return dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Date getNextDataDate(Date date) {
        Date ret = null;
        TrackTodayEntity entity = getNextTrackTodayData(date);
        if (entity != null) {
            // Returns null when there is no later record; otherwise the stored date string is
            // parsed back to a Date.
            ret = DateUtil.parse(entity.getDate(), "yyyyMMdd");
        }
        return ret;
    }

    public Date getPreviousDataDate(Date date) {
        Date ret = null;
        TrackTodayEntity entity = getPriviousTrackTodayData(date);
        if (entity != null) {
            ret = DateUtil.parse(entity.getDate(), "yyyyMMdd");
        }
        return ret;
    }

    /**
     * Get the previous tracktoday info by given date
     */
    public TrackTodayEntity getPriviousTrackTodayData(Date date) {
        QueryBuilder<TrackTodayEntity, String> qb = dao.queryBuilder();
        TrackTodayEntity entity;
        try {
            // lt combined with descending order makes the first row the nearest earlier day.
            qb.where().lt("date", DateUtil.formatCompatDateString(date));
            qb.orderBy("date", false);
            entity = dao.queryForFirst(qb.prepare());
        } catch (SQLException ex) {
            ex.printStackTrace();
            entity = null;
        }

        return entity;
    }

    /**
     * Get all TrackToday record date
     *
     * @return Returns all tracktoday record date, ordered by date, latest
     *         first.
     */
    public List<String[]> getAllTrackDate() {
        QueryBuilder<TrackTodayEntity, String> qb = dao.queryBuilder();
        List<String[]> ret = new ArrayList<>();
        try {
            // Selects only the date column, so each raw result row is a one-element array holding
            // that date string.
            qb.selectRaw("date");
            qb.orderBy("date", false);
            // If the query fails partway, rows already copied remain in the returned list.
            GenericRawResults<String[]> rs = qb.queryRaw();
            for (String[] one : rs) {
                ret.add(one);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
