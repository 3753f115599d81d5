/*
 * Stores per-hour step values for each sleep night and returns them summed by hour for a day,
 * through one lazily created instance and its dao. saveSleepDetail writes one row per hour entry,
 * each tagged with the night's start second. getHourStepMapByDate reads back the rows whose start
 * falls in the same one-day window that SleepBiz uses for the totals.
 */
package com.jaltatec.blesports.sleep;

import android.util.SparseIntArray;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.SleepDetailEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.blesports.util.Constants;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Date;
import java.util.List;

public class SleepDetailBiz extends SyncBiz<SleepDetailEntity> {

    private static SleepDetailBiz instance;

    private SleepDetailBiz() {
        dao = DatabaseHelper.getHelper().getSleepDetailDao();
    }

    public static SleepDetailBiz getInstance() {
        if (instance == null) {
            instance = new SleepDetailBiz();
        }
        return instance;
    }

    public void saveSleepDetail(int startSleepSecond, SparseIntArray hourStepMap) {
        List<SleepDetailEntity> oldList = dao.queryForEq("start", startSleepSecond);
        // Rows already tagged with this start mean the night's detail is stored, so nothing is
        // added or changed. An empty map writes no rows, so a later call with the same start can
        // still save.
        if (oldList == null || oldList.size() == 0) {
            for (int i = 0; i < hourStepMap.size(); i++) {
                int hour = hourStepMap.keyAt(i);
                int step = hourStepMap.get(hour);

                SleepDetailEntity data = new SleepDetailEntity();

                data.setDeleted(0);
                data.setGuid(Guid.genCompatGuid());
                data.setHour(hour);
                data.setStart(startSleepSecond);
                data.setStep(step);
                data.setSync_status(1);

                dao.create(data);
            }
        }
    }

    public SparseIntArray getHourStepMapByDate(Date date) {
        QueryBuilder<SleepDetailEntity, String> qb = dao.queryBuilder();
        qb.selectRaw(getSelectColumns());

        SparseIntArray hourStepMap = new SparseIntArray();

        try {
            int startSecond = (int) DateUtil.getSecondOverY2k(date, Constants.SLEEP_BEGIN_HOUR);
            int endSecond = startSecond + DateUtil.ONE_DAY_SECOND;

            // The window is half-open, from start to start plus one day. Grouping by hour adds up
            // the steps of every night starting inside it, so two nights with hour 2 values of 30
            // and 40 give 70.
            qb.where().ge("start", startSecond).and().lt("start", endSecond);
            qb.groupBy("hour");
            GenericRawResults<String[]> rs = qb.queryRaw();
            for (String[] one : rs) {
                // Columns follow getSelectColumns: the hour first, then the summed steps.
                int hour = Integer.parseInt(one[0]);
                int step = Integer.parseInt(one[1]);

                hourStepMap.put(hour, step);
            }
        } catch (Exception e) {
            // A failure partway through the read returns whatever hours were already added.
            e.printStackTrace();
        }

        return hourStepMap;
    }

    private String[] getSelectColumns() {
        //hour, sum(step)
        return new String[]{"hour", "sum(step)"};
    }
}
