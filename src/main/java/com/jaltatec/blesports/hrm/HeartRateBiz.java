/*
 * Stores and queries heart-rate session records through the dao inherited from SyncBiz, using the
 * start column as both lookup and ordering key. A single instance is created lazily and takes its
 * dao from DatabaseHelper. On that column it supports lookup by exact start, the neighbouring
 * records before or after a start, the latest record, and the list of all starts. Query failures
 * are printed and yield null or an empty list instead of an exception.
 */
package com.jaltatec.blesports.hrm;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.HeartRateEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Guid;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HeartRateBiz extends SyncBiz<HeartRateEntity> {
    private static HeartRateBiz instance;

    private HeartRateBiz(){
        dao = DatabaseHelper.getHelper().getHeartRateDao();
    }

    public static HeartRateBiz getInstance(){
        if (instance == null){
            instance = new HeartRateBiz();
        }
        return instance;
    }

    /**
     * Inserts only when no row has the same start, so a duplicate session is skipped and the
     * stored row is left unchanged.
     */
    public void saveHrmData(HeartRateEntity heartRateEntity){
        List<HeartRateEntity> list = dao.queryForEq("start", heartRateEntity.getStart());
        if (list == null || list.size() == 0){
            dao.create(heartRateEntity);
        }
    }

    /**
     * Returns the first row whose start equals the given string, or null when none match.
     */
    public HeartRateEntity getHrmDataByStartTime(String compatStartTime){
        List<HeartRateEntity> list = dao.queryForEq("start", compatStartTime);
        HeartRateEntity heartRateEntity = null;
        if (list != null && list.size() > 0){
            heartRateEntity = list.get(0);
        }
        return heartRateEntity;
    }

    /**
     * Finds the row with the smallest start greater than the given one, comparing start values as
     * stored. With starts A < B < C, passing B returns C and passing C returns null.
     * getPreviousHrmData mirrors this, so B gives A.
     */
    public HeartRateEntity getNextHrmData(String compatStartTime){
        QueryBuilder<HeartRateEntity,String> queryBuilder = dao.queryBuilder();
        HeartRateEntity heartRateEntity = null;
        try {
            queryBuilder.where().gt("start", compatStartTime);
            queryBuilder.orderBy("start", true);
            heartRateEntity = dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return heartRateEntity;
    }

    public HeartRateEntity getPreviousHrmData(String compatStartTime){
        QueryBuilder<HeartRateEntity,String> queryBuilder = dao.queryBuilder();
        HeartRateEntity heartRateEntity = null;
        try {
            queryBuilder.where().lt("start", compatStartTime);
            queryBuilder.orderBy("start", false);
            heartRateEntity = dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return heartRateEntity;
    }

    /**
     * Sorts by start descending and takes the first row, giving null on an empty table or a query
     * failure.
     */
    public HeartRateEntity getLatestHrmData(){
        QueryBuilder<HeartRateEntity,String> queryBuilder = dao.queryBuilder();
        HeartRateEntity heartRateEntity = null;
        try {
            queryBuilder.orderBy("start", false);
            heartRateEntity = dao.queryForFirst(queryBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return heartRateEntity;
    }

    /**
     * Reads only the start column, newest first by sort order; a failed query leaves the list
     * empty.
     */
    public List<String> getAllStartTime(){
        QueryBuilder<HeartRateEntity ,String> queryBuilder = dao.queryBuilder();
        queryBuilder.selectRaw("start");
        queryBuilder.orderBy("start", false);
        List<String> displayList = new ArrayList<String>();
        try {
            GenericRawResults<String[]> rawResults = queryBuilder.queryRaw();
            for (String[] resultStrings : rawResults) {
                displayList.add(resultStrings[0]);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return displayList;
    }

    /**
     * Always creates a fixed sample row stamped with the current time, without the duplicate check
     * in saveHrmData. total_sec is 30 * 60 = 1800, warmup 300 and weightloss 780.
     */
    public void insertDebugData(){
        HeartRateEntity entity = new HeartRateEntity();
        entity.setAerobic(600);
        entity.setAthletic(120);
        entity.setAvg_bpm(88);
        entity.setBpm_array("66,77,88,99,");
        entity.setDeleted(0);
        entity.setGuid(Guid.genCompatGuid());
        entity.setKcal(1001.25);
        entity.setMax_bpm(129);
        entity.setStart(DateUtil.formatCompatDateTimeString(DateUtil.getCurrentDate()));
        entity.setSync_status(1);
        entity.setTotal_sec(30 * 60);
        entity.setWarmup(5 * 60);
        entity.setWeightloss(13 * 60);

        dao.create(entity);
    }

}
