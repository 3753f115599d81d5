/*
 * Stores nightly sleep summaries and answers the per-day queries the sleep screens make, using the
 * dao that DatabaseHelper hands to one lazily created instance. saveSleepData writes one row per
 * night start, derives the good minutes from the span and files the night under a day string.
 * getSleepDataByDate sums bad, good and wake over a one-day window of start seconds.
 * getAllSleepDate, getNextSleepData and getPriviousSleepData work on the stored day string
 * instead, which is parsed back as yyyyMMdd. Database errors are printed and turned into empty or
 * null results.
 */
package com.jaltatec.blesports.sleep;

import android.util.SparseIntArray;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.SleepEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.blesports.util.Constants;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SleepBiz extends SyncBiz<SleepEntity> {

    private static SleepBiz instance;

    private SleepBiz() {
        dao = DatabaseHelper.getHelper().getSleepDao();
    }

    /**
     * Created on the first call and reused afterwards, so every caller shares one dao.
     */
    public static SleepBiz getInstance() {
        if (instance == null) {
            instance = new SleepBiz();
        }
        return instance;
    }

    /**
     *
     * @param startSleepSecond: 睡眠开始的时间
     * @param endSleepSecond: 起床的时间
     * @param wakeMinute: 醒来时间，单位为分钟
     * @param badMinute：坏睡，单位为分钟
     * @return 好睡眠，单位为分钟
     */
    private int getGoodMinute(int startSleepSecond, int endSleepSecond, int wakeMinute, int badMinute) {
        // Takes the span in whole minutes and subtracts bad and wake. For example, start 0 and end
        // 28800 (480 minutes) with wake 20 and bad 60 give 400; integer division drops any
        // leftover seconds.
        return (endSleepSecond - startSleepSecond) / 60 - badMinute - wakeMinute;
    }

    public void saveSleepData(int startSleepSecond, int endSleepSecond, int wakeMinute, int badMinute) {
        // A night is filed under the day whose window (20:00 the evening before to 20:00, see
        // getSleepDataByDate) holds its start, so the list and previous/next land on the day that
        // shows it: a night starting 23:00 on the 1st is filed under the 2nd.
        String date = DateUtil.getCompatDateStringFromSecondOverY2k(startSleepSecond + 4 * 3600);
        if (L.isDebug)
            L.e("get sleep data, date=%s", date);

        // A row with the same start second means this night is already saved, so saving it again
        // adds nothing and leaves the existing row unchanged.
        List<SleepEntity> oldList = dao.queryForEq("start", startSleepSecond);
        if (oldList == null || oldList.size() == 0) {
            SleepEntity data = new SleepEntity();

            data.setBad(badMinute);
            data.setDate(date);
            data.setDeleted(0);
            data.setEnd(endSleepSecond);
            data.setGood(getGoodMinute(startSleepSecond, endSleepSecond, wakeMinute, badMinute));
            data.setGuid(Guid.genCompatGuid());
            data.setStart(startSleepSecond);
            data.setSync_status(1);
            data.setWake(wakeMinute);
            dao.create(data);

            if (L.isDebug)
                L.e("saved sleep data, date=%s", date);
        }
    }

    /**
     * 获取指定日期的睡眠数据，时间区间为24小时.
     */
    public SleepEntity getSleepDataByDate(Date selectDate) {
        QueryBuilder<SleepEntity, String> qb = dao.queryBuilder();
        // A raw select of three sums, so the first result row holds bad, good and wake in that
        // order.
        qb.selectRaw(getSelectColumns());

        SleepEntity sleepData = new SleepEntity();

        try {
            // A one-day window from the SLEEP_BEGIN_HOUR offset, the same window SleepDetailBiz uses, so
            // totals and chart cover the same records. The start is included and the end is not.
            int startSecond = (int) DateUtil.getSecondOverY2k(selectDate, Constants.SLEEP_BEGIN_HOUR);
            int endSecond = startSecond + DateUtil.ONE_DAY_SECOND;

            qb.where().ge("start", startSecond).and().lt("start", endSecond);

            String[] rs = qb.queryRawFirst();
            // SUM over no matching rows yields NULL, so a null first column means no night falls
            // in the window and the entity stays unset.
            if (rs != null && rs[0] != null) {
                sleepData.setBad(Integer.parseInt(rs[0]));
                sleepData.setGood(Integer.parseInt(rs[1]));
                sleepData.setWake(Integer.parseInt(rs[2]));
            }
        } catch (Exception e) {
            // Any failure, including a sum that cannot be parsed, leaves the entity empty instead
            // of throwing to the screen.
            e.printStackTrace();
        }

        return sleepData;
    }

    private String[] getSelectColumns() {
        //sum(bad), sum(good), sum(wake)
        return new String[]{"sum(bad)", "sum(good)", "sum(wake)"};
    }

    public void insertDebugData() {
        if (L.isDebug)
            L.w("insert debug data...");

        // Six nights: the loop starts three days before today and runs to two days after.
        insertDebugData(6);
    }

    private void insertDebugData(int days) {
        Date date = DateUtil.getCurrentDate();
        date = DateUtil.addDay(date, -days / 2);
        Random r = new Random();

        for (int i = 0; i < days; i++) {
            int startSecond = (int) DateUtil.getSecondOverY2k(date);
            // Each night lasts up to 36000 seconds (ten hours). Wake and bad each take a random
            // share below half that span, in minutes, so the derived good minutes stay
            // non-negative.
            int endSecond = startSecond + r.nextInt(36000);
            int wake = r.nextInt((endSecond - startSecond) / 2) / 60;
            int bad = r.nextInt((endSecond - startSecond) / 2) / 60;
            saveSleepData(startSecond, endSecond, wake, bad);

            //detail
            int hours = r.nextInt(10);
            // Random hours may repeat, and a later put for the same hour overwrites the earlier
            // one, so a night gets at most nine hour entries.
            SparseIntArray hourStepMap = new SparseIntArray();
            for (int j = 0; j < hours; j++) {
                hourStepMap.put(r.nextInt(24), r.nextInt(20));
            }
            SleepDetailBiz.getInstance().saveSleepDetail(startSecond, hourStepMap);

            date = DateUtil.addDay(date, 1);
        }
    }

    public List<String[]> getAllSleepDate() {
        QueryBuilder<SleepEntity, String> qb = dao.queryBuilder();
        List<String[]> ret = new ArrayList<>();
        try {
            // Returns one row per distinct day string, newest first, and each array holds only
            // that string.
            qb.selectRaw(" distinct date");
            qb.orderBy("date", false);
            GenericRawResults<String[]> rs = qb.queryRaw();
            for (String[] one : rs)
                ret.add(one);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public Date getNextDataDate(Date selectDate) {
        Date nextRecord = null;
        SleepEntity nextData = getNextSleepData(selectDate);

        // The stored day string is parsed as yyyyMMdd; null passes through when there is no later
        // record.
        if (nextData != null)
            nextRecord = DateUtil.parse(nextData.getDate(), "yyyyMMdd");

        return nextRecord;
    }

    public Date getPreviousDataDate(Date selectDate) {
        Date prevRecord = null;
        SleepEntity previousData = getPriviousSleepData(selectDate);

        if (previousData != null)
            prevRecord = DateUtil.parse(previousData.getDate(), "yyyyMMdd");

        return prevRecord;
    }

    /**
     * 获取指定日期之后最近的数据记录
     */
    public SleepEntity getNextSleepData(Date selectDate) {
        QueryBuilder<SleepEntity, String> qb = dao.queryBuilder();
        SleepEntity data;
        try {
            // Compares the day string as text; with fixed-width yyyyMMdd strings this is calendar
            // order, and the ascending sort makes the first row the nearest later day.
            qb.where().gt("date", DateUtil.formatCompatDateString(selectDate));
            qb.orderBy("date", true);
            data = dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * 获取指定日期之前最近的数据记录
     */
    public SleepEntity getPriviousSleepData(Date selectDate) {
        QueryBuilder<SleepEntity, String> qb = dao.queryBuilder();
        SleepEntity data;
        try {
            // Takes strictly earlier days, newest first, so the first row is the nearest earlier
            // day and the selected day itself is excluded.
            qb.where().lt("date", DateUtil.formatCompatDateString(selectDate));
            qb.orderBy("date", false);
            data = dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }
}
