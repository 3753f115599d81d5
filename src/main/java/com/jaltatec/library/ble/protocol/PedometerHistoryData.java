/*
 * Holds the parsed offline history as one list of daily step entries and one list of sleep
 * sessions, with a readable text dump for logging.
 */
package com.jaltatec.library.ble.protocol;

import android.util.SparseIntArray;

import com.jaltatec.library.utils.DateUtil;

import java.util.Date;
import java.util.List;

public class PedometerHistoryData extends AData{
    public List<PedometerData> pedometerDataList;
    public List<SleepData> sleepDataList;

    public static class PedometerData {
        public Date date;
        public int totalStep;
        /**
         * The raw 4-byte value from record bytes 4-7, stored unconverted.
         */
        public int totalSecond;
        /**
         * Only hours with a non-zero count are present, so a missing hour means zero.
         */
        public SparseIntArray hourStepMap;
    }

    public static class SleepData {
        public Date startSleepTime;
        public Date endSleepTime;
        public int deepSleepMinute;
        /**
         * Filled from the record's second 2-byte minute value.
         */
        public int lightSleepMinute;
        public int awakeMinute;
        /**
         * OnOfflineMassDataListener fills this from the same bytes 12-59 that hold hourly steps in
         * step records.
         */
        public SparseIntArray hourRolloverMap;
    }

    @Override
    public String toString() {
        // Both lists must be non-null, because the loops call size() on them; a null hour map is
        // skipped.
        final StringBuilder sb = new StringBuilder();
        sb.append("{\n");

        sb.append("    pedometerDataList=[\n");
        for (int i = 0; i < pedometerDataList.size(); i++) {
            PedometerData pedometerData = pedometerDataList.get(i);
            sb.append("        {\n");
            sb.append("            date=" + DateUtil.formatDateString(pedometerData.date)+"\n");
            sb.append("            totalStep=" + pedometerData.totalStep+"\n");
            sb.append("            totalSecond=" + pedometerData.totalSecond+"\n");
            sb.append("            hourStepMap={\n");
            for (int j = 0; pedometerData.hourStepMap != null && j < pedometerData.hourStepMap.size(); j++) {
                sb.append("                " + pedometerData.hourStepMap.keyAt(j)+ "=" + pedometerData.hourStepMap.valueAt(j)+"  (hour=step)\n");
            }
            sb.append("            }\n");
            sb.append("        }\n");
        }
        sb.append("    ]\n");

        sb.append("    sleepDataList=[\n");
        for (int i = 0; i < sleepDataList.size(); i++) {
            SleepData sleepData = sleepDataList.get(i);
            sb.append("        {\n");
            sb.append("            startSleepTime=" + DateUtil.formatDateTimeString(sleepData.startSleepTime)+"\n");
            sb.append("            endSleepTime=" + DateUtil.formatDateTimeString(sleepData.endSleepTime)+"\n");
            sb.append("            deepSleepMinute=" + sleepData.deepSleepMinute+"\n");
            sb.append("            lightSleepMinute=" + sleepData.lightSleepMinute+"\n");
            sb.append("            awakeMinute=" + sleepData.awakeMinute+"\n");
            sb.append("            hourRolloverMap={\n");
            for (int j = 0; sleepData.hourRolloverMap != null && j < sleepData.hourRolloverMap.size(); j++) {
                sb.append("                " + sleepData.hourRolloverMap.keyAt(j)+ "=" + sleepData.hourRolloverMap.valueAt(j)+"  (hour=rollover)\n");
            }
            sb.append("            }\n");
            sb.append("        }\n");
        }
        sb.append("    ]\n");

        sb.append("}\n");
        return sb.toString();
    }
}
