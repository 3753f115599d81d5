/*
 * Stores per-hour step counts for a day, one row per compact date string and hour, and reads them
 * back as an hour-to-step map. The singleton is built lazily and takes the pedometer detail DAO
 * from DatabaseHelper into the dao it inherits from SyncBiz. New rows and rows whose step count
 * changed get sync_status 1.
 */
package com.jaltatec.blesports.pedometer;

import android.util.SparseIntArray;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.PedometerDetailEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;

import java.util.Date;
import java.util.List;

public class PedometerDetailBiz extends SyncBiz<PedometerDetailEntity> {

    private static PedometerDetailBiz instance;

    private PedometerDetailBiz() {
        dao = DatabaseHelper.getHelper().getPedometerDetailDao();
    }

    public static PedometerDetailBiz getInstance() {
        if (instance == null) {
            instance = new PedometerDetailBiz();
        }
        return instance;
    }

    public void savePedometerDetail(Date date, SparseIntArray hourStepMap) {
        String compatDateStr = DateUtil.formatCompatDateString(date);
        // The day's rows are loaded once before the loop; keys of a SparseIntArray are unique, so
        // no hour is looked up twice.
        List<PedometerDetailEntity> list = dao.queryForEq("date", compatDateStr);
        for (int i=0; i<hourStepMap.size(); i++) {
            int hour = hourStepMap.keyAt(i);
            int step = hourStepMap.get(hour);
            //save or update step of per hour
            int count = 0;
            for (PedometerDetailEntity one : list) {
                if (hour != one.getHour()) {
                    count ++;
                    continue;
                }

                // An unchanged step leaves the row and its sync status untouched.
                if (step != one.getStep()) {
                    one.setStep(step);
                    one.setSync_status(1);
                    dao.update(one);
                }

                break;
            }
            if (count == list.size()) {
                PedometerDetailEntity newData = new PedometerDetailEntity();
                newData.setDate(compatDateStr);
                newData.setDeleted(0);
                newData.setGuid(Guid.genCompatGuid());
                newData.setHour(hour);
                newData.setStep(step);
                newData.setSync_status(1);
                dao.create(newData);
            }

        }
    }

    /**
     * Returns an empty map when the day has no rows. If two rows share an hour, the one later in
     * the query result wins.
     */
    public SparseIntArray getHourStepMapByDate(Date date) {
        List<PedometerDetailEntity> list = dao.queryForEq("date", DateUtil.formatCompatDateString(date));
        SparseIntArray hourStepMap = new SparseIntArray();
        for (PedometerDetailEntity one : list) {
            hourStepMap.put(one.getHour(), one.getStep());
        }
        return hourStepMap;
    }
}
