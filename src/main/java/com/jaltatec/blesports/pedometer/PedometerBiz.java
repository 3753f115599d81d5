/*
 * Reads and writes one pedometer row per day through the pedometer DAO taken from DatabaseHelper.
 * Rows are found by a date string that formatCompatDateString produces and that is parsed back
 * with the yyyyMMdd pattern. Neighbouring days are found by comparing and ordering that string
 * column. One instance is created on first use and shared by all callers.
 */
package com.jaltatec.blesports.pedometer;

import android.util.SparseIntArray;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.PedometerEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PedometerBiz extends SyncBiz<PedometerEntity> {
    private static PedometerBiz pedoBiz;

    /**
     * Private, so getInstance is the only way to get an instance. It stores the pedometer DAO in
     * the inherited dao field that every query here uses.
     */
    private PedometerBiz() {
        dao = DatabaseHelper.getHelper().getPedometerDao();
    }

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static PedometerBiz getInstance() {
        if (pedoBiz == null) {
            pedoBiz = new PedometerBiz();
        }
        return pedoBiz;
    }

    /**
     * Inserts a row for the day or updates the existing one. Sync status 1 marks the row for
     * upload. A new row stores 0 for kcal and meter, so those values are derived when shown.
     */
    public void saveSportsData(Date date, int second, int step) {
        PedometerEntity data = getPedometerDataByDate(date);
        if (data == null) {
            PedometerEntity newData = new PedometerEntity();
            newData.setDate(DateUtil.formatCompatDateString(date));
            newData.setDeleted(0);
            newData.setGuid(Guid.genCompatGuid());
            newData.setKcal(0);
            newData.setMeter(0);
            newData.setSecond(second);
            newData.setStep(step);
            newData.setSync_status(1);

            dao.create(newData);
        } else {
            // The row is written only when a value changes. Saving 600 steps twice leaves the
            // second call as a no-op, so an unchanged day is not flagged for sync again.
            if (second != data.getSecond() || step != data.getStep()) {
                data.setSecond(second);
                data.setStep(step);

                // 设置为未同步
                data.setSync_status(1);
                dao.update(data);
            }
        }
    }

    /**
     * Returns null when no row has this date, and the first row returned when several share it.
     */
    public PedometerEntity getPedometerDataByDate(Date date) {
        String compatDateStr = DateUtil.formatCompatDateString(date);
        List<PedometerEntity> list = dao.queryForEq("date", compatDateStr);
        if (list == null || list.size() == 0)
            return null;
        return list.get(0);
    }

    /**
     * Inserts sample data for testing.
     */
    public void insertDebugData() {
        // Stores 600 seconds and 600 steps for today, with hours 8 to 11 adding up to the same 600
        // steps (50 + 100 + 200 + 250).
        saveSportsData(new Date(), 10 * 60, 600);
        SparseIntArray hourStep = new SparseIntArray();
        hourStep.put(8, 50);
        hourStep.put(9, 100);
        hourStep.put(10, 200);
        hourStep.put(11, 250);
        PedometerDetailBiz.getInstance().savePedometerDetail(new Date(), hourStep);
    }

    public List<String[]> getAllPedometerDate() {
        QueryBuilder<PedometerEntity, String> qb = dao.queryBuilder();
        List<String[]> ret = new ArrayList<String[]>();
        try {
            // Each result row is a one-element String array holding the date string, newest first.
            // On SQLException the rows collected so far are returned, possibly none.
            qb.selectRaw("date");
            qb.orderBy("date", false);
            GenericRawResults<String[]> rs = qb.queryRaw();
            for (String[] one : rs) {
                ret.add(one);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public Date getNextDataDate(Date date) {
        Date ret = null;
        PedometerEntity entity = getNextPedometerData(date);
        if (entity != null) {
            ret = DateUtil.parse(entity.getDate(), "yyyyMMdd");
        }
        return ret;
    }

    public Date getPreviousDataDate(Date date) {
        Date ret = null;
        PedometerEntity entity = getPriviousPedometerData(date);
        if (entity != null) {
            ret = DateUtil.parse(entity.getDate(), "yyyyMMdd");
        }
        return ret;
    }

    public PedometerEntity getNextPedometerData(Date date) {
        QueryBuilder<PedometerEntity, String> qb = dao.queryBuilder();
        PedometerEntity entity = null;
        try {
            // Compares the date as text, which matches calendar order for fixed-width year-first
            // strings. Ascending order with the first match gives the nearest later day, or null
            // if there is none or the query fails.
            qb.where().gt("date", DateUtil.formatCompatDateString(date));
            qb.orderBy("date", true);
            entity = dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public PedometerEntity getPriviousPedometerData(Date date) {
        QueryBuilder<PedometerEntity, String> qb = dao.queryBuilder();
        PedometerEntity entity = null;
        try {
            // Mirrors getNextPedometerData: with a strictly-less comparison and descending order,
            // the first row is the nearest earlier day.
            qb.where().lt("date", DateUtil.formatCompatDateString(date));
            qb.orderBy("date", false);
            entity = dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return entity;
    }
}
