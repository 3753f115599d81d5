/*
 * Handles a finished multi-packet transfer of daily summary records from the device.
 * allPacketsReceived returns early on empty data, then uses inherited helpers to split the packets
 * into one byte array per record and processes each in order. Each record is parsed into a
 * TrackHead, copied into a new TrackTodayEntity and saved. Its date, step count and active seconds
 * are also written to the pedometer table. A record that fails to parse is skipped with a debug
 * warning, and the others still go through.
 */
package com.jaltatec.blesports.gps.track;

import android.util.SparseArray;

import com.jaltatec.blesports.db.TrackTodayEntity;
import com.jaltatec.blesports.pedometer.PedometerBiz;
import com.jaltatec.blesports.pedometer.TrackTodayBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.Date;

public class onDaysMassDataListener extends OnTrackHeadMassDataListener {

    @Override
    protected void allPacketsReceived(SparseArray<byte[]> allPacketsMapMap) {
        if (isEmptyData(allPacketsMapMap)) {
            if (L.isDebug) L.w("allPacketsReceived: is empty data----------------");
            return;
        }

        ArrayList<Byte[]> recordArray = getAllTrackHeadFromPackets(allPacketsMapMap);
        for (int i = 0; i < recordArray.size(); ++i) {
            processOneDayData(recordArray.get(i));
        }

    }

    private void processOneDayData(Byte[] bytes) {
        TrackHead head = parseTrackHead(bytes, false);
        if (null == head) {
            if (L.isDebug) L.w("processOneDayData: head is null .");
            return;
        }

        // save tracks_today table
        TrackTodayEntity entity = buildTrackTodayEntity(head);
        TrackTodayBiz.getInstance().saveTrackTodayData(entity);

        // save same data into pedometer table
        save2PedometerTable(entity);
    }

    private void save2PedometerTable(TrackTodayEntity entity) {
        // Turns the eight-character day string set in buildTrackTodayEntity back into a Date for
        // the pedometer API.
        Date date = DateUtil.parseCompatDateString(entity.getDate());
        int step = entity.getStep();
        int second = entity.getActive_sec();
        PedometerBiz.getInstance().saveSportsData(date, second, step);
    }

    private TrackTodayEntity buildTrackTodayEntity(TrackHead head) {
        TrackTodayEntity entity = new TrackTodayEntity();

        entity.setDeleted(0);
        // Each saved record gets a fresh guid, so a day received twice is inserted as a second row
        // with a new guid.
        entity.setGuid(Guid.genCompatGuid());
        entity.setSync_status(1);

        // Keeps only the first eight characters of the start date-time, e.g. "20170109180200"
        // becomes "20170109"; a shorter string would make substring throw.
        entity.setDate(head.getCompatStartDateTime().substring(0, 8));
        entity.setMeter(head.getMeter());
        entity.setKcal(head.getKcal());
        entity.setArea(head.getArea());
        entity.setStep(head.getStep());
        entity.setPerimeter(head.getPerimeter());
        entity.setActive_sec(head.getActiveSecond());
        entity.setSpeed_avg(head.getSpeedAvg());
        entity.setSpeed_max(head.getSpeedMax());
        entity.setSpeed_min(head.getSpeedMin());
        entity.setV_speed_avg(head.getVerticalSpeedAvg());
        entity.setV_speed_max(head.getVerticalSpeedMax());
        entity.setV_speed_min(head.getVerticalSpeedMin());
        entity.setHrm_avg(head.getHrmAvg());
        entity.setHrm_max(head.getHrmMax());
        entity.setHrm_min(head.getHrmMin());
        entity.setTarget_kcal(head.getTargetKcal());
        entity.setTarget_km(head.getTargetKm());
        entity.setTarget_minute(head.getTargetMinute());
        entity.setTarget_step(head.getTargetStep());

        return entity;
    }

}
