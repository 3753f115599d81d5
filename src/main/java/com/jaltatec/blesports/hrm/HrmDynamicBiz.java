/*
 * Reads and writes HrmDynamicEntity records through an ORMLite DAO, looking them up by their start
 * string. One instance, created on first call, holds the DAO. The activity uses it to find the
 * newest record and the record just before or after a given start, and the list screen uses it to
 * read every start. Saves skip any record whose start is already stored. Query errors are printed,
 * and the query methods then return null or an empty list, which callers handle the same as no
 * data.
 */
package com.jaltatec.blesports.hrm;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class HrmDynamicBiz extends SyncBiz<HrmDynamicEntity> {
    private static final String TAG = "HrmDynamicBiz";

    private static HrmDynamicBiz instance;

    /**
     * The DAO is fetched once here and reused by every query below.
     */
    private HrmDynamicBiz() {
        this.dao = DatabaseHelper.getHelper().getHrmDynamicDao();
    }

    public static HrmDynamicBiz getInstance() {
        if (instance == null) {
            instance = new HrmDynamicBiz();
        }
        return instance;
    }

    // if record not exists, insert one
    public void saveHrmData(HrmDynamicEntity hrmDynamicEntity) {
        // Duplicates are detected by an equal start only; an existing row is left untouched and
        // the passed entity is not stored.
        List<HrmDynamicEntity> list = dao.queryForEq("start", hrmDynamicEntity.getStart());
        // For a new start only, the guid, deleted flag 0 and sync status 1 are set before create,
        // overwriting whatever the caller put there.
        if (list == null || list.size() == 0) {
            // new a guid
            hrmDynamicEntity.setGuid(Guid.genCompatGuid());
            hrmDynamicEntity.setDeleted(0);
            hrmDynamicEntity.setSync_status(1);

            dao.create(hrmDynamicEntity);
            if (L.isDebug) {
                L.i("saveHrmData: create start=" + hrmDynamicEntity.getStart());
            }
        }
        // otherwise do nothing
    }

    public HrmDynamicEntity getHrmDataByStartTime(String date) {
        // Returns the first row with this exact start, or null when there is none.
        List<HrmDynamicEntity> list = dao.queryForEq("start", date);
        HrmDynamicEntity hrmDynamicEntity = null;
        if (list != null && list.size() > 0) {
            hrmDynamicEntity = list.get(0);
        }
        return hrmDynamicEntity;
    }

    // get the next record's hrm data
    public HrmDynamicEntity getNextHrmData(String date) {
        // Filters to a strictly later start, sorts ascending and takes the first row, giving the
        // nearest later record; this relies on the stored start order matching time order.
        QueryBuilder<HrmDynamicEntity, String> queryBuilder = dao.queryBuilder();
        HrmDynamicEntity hrmDynamicEntity = null;
        try {
            // set query conditions
            queryBuilder.where().gt("start", date);
            queryBuilder.orderBy("start", true);
            PreparedQuery<HrmDynamicEntity> preparedQuery = queryBuilder.prepare();
            // get the record we want by query conditions
            hrmDynamicEntity = dao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hrmDynamicEntity;
    }

    // get the previous record's hrm data
    public HrmDynamicEntity getPreviousHrmData(String date) {
        // Filters to a strictly earlier start and sorts descending, so the first row is the
        // nearest earlier record; an equal start is excluded, so a record is never its own
        // neighbour.
        QueryBuilder<HrmDynamicEntity, String> queryBuilder = dao.queryBuilder();
        HrmDynamicEntity hrmDynamicEntity = null;
        try {
            // set query conditions
            queryBuilder.where().lt("start", date);
            queryBuilder.orderBy("start", false);
            PreparedQuery<HrmDynamicEntity> preparedQuery = queryBuilder.prepare();
            // get the record we want by query condition
            hrmDynamicEntity = dao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hrmDynamicEntity;
    }

    // get the latest record's hrm data
    public HrmDynamicEntity getLatestHrmData() {
        QueryBuilder<HrmDynamicEntity, String> queryBuilder = dao.queryBuilder();
        HrmDynamicEntity hrmDynamicEntity = null;
        try {
            // With no filter, descending start order makes the first row the newest record; an
            // empty table gives null.
            queryBuilder.orderBy("start", false);
            PreparedQuery<HrmDynamicEntity> preparedQuery = queryBuilder.prepare();
            hrmDynamicEntity = dao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return hrmDynamicEntity;
    }

    /**
     * Writes seven test records starting seven days ago and two days apart (days -7, -5, ... +5),
     * each with 1800 random samples in 0..239; saveHrmData skips any start already present.
     */
    public void insertDebugData() {
        Date date = DateUtil.addDay(DateUtil.getCurrentDate(), -7);
        for (int i = 0; i < 7; i++) {
            String sStart = DateUtil.formatCompatDateTimeString(date);

            HrmDynamicEntity hrmDynamicEntity = new HrmDynamicEntity();
            hrmDynamicEntity.setGuid(Guid.genCompatGuid());
            hrmDynamicEntity.setDeleted(0);
            hrmDynamicEntity.setSync_status(1);
            hrmDynamicEntity.setStart(sStart);

            StringBuilder builder = new StringBuilder();
            Random random = new Random();
            int count = 60 * 30;

            for (int j = 0; j < count; j++) {
                int hrm = random.nextInt(240);
                builder.append(hrm);
                builder.append(",");
            }

            hrmDynamicEntity.setCount(count);
            // The trailing comma is harmless because String.split drops trailing empty strings.
            hrmDynamicEntity.setBpm_array(builder.toString());

            saveHrmData(hrmDynamicEntity);
            //add 2 days every time
            date = DateUtil.addDay(date, 2);
        }
    }

    public List<String[]> getAllStartTime() {
        QueryBuilder<HrmDynamicEntity, String> builder = dao.queryBuilder();
        List<String[]> list = new ArrayList<String[]>();
        try {
            // Raw select of one column: each row is a one-element String[] holding the stored
            // start, newest first.
            builder.selectRaw("start");
            builder.orderBy("start", false);
            GenericRawResults<String[]> results = builder.queryRaw();
            for (String[] it : results) {
                list.add(it);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

}
