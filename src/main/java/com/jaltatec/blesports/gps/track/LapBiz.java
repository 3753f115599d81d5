/*
 * Stores and looks up lap records through a single lazily created instance that holds the lap DAO
 * from DatabaseHelper. saveLapData stamps a record before inserting it, and findLap fetches one
 * lap of a track. insertDebugData builds a sample swim track plus cycle and run legs.
 */
package com.jaltatec.blesports.gps.track;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.LapEntity;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.db.TriathlonEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class LapBiz extends SyncBiz<LapEntity>{
    private static LapBiz instance;

    /**
     * Fills the dao field inherited from SyncBiz, which the other methods use.
     */
    private LapBiz() {
        dao = DatabaseHelper.getHelper().getLapDao();
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static LapBiz getInstance() {
        if (instance == null) {
            instance = new LapBiz();
        }

        return instance;
    }

    /**
     * Any existing guid is replaced by a fresh one, and the row is marked not deleted with sync
     * status 1 before the insert.
     */
    public void saveLapData(LapEntity lap) {
        lap.setGuid(Guid.genCompatGuid());
        lap.setDeleted(0);
        lap.setSync_status(1);

        dao.create(lap);

        if (L.isDebug)
            L.i("insert lap Data: start=%s, lap=%d", lap.getStart(), lap.getLap());

    }

    /**
     * Matches on both track start and lap number. It returns null when nothing matches, or when
     * the query throws, after printing the stack trace.
     */
    public LapEntity findLap(String start, int lap) {
        LapEntity entity = null;

        QueryBuilder<LapEntity, String> qb = dao.queryBuilder();

        try {
            qb.where().eq("track_start", start).and().eq("lap", lap);
            entity = dao.queryForFirst(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Each leg's start equals the previous leg's end, and both triathlon legs point at the swim
     * track by setting track_start to its start. The swim track is saved through TrackBiz.
     */
    public void insertDebugData() {
    	TrackEntity swim = new TrackEntity();
    	swim.setMode(54);
    	swim.setName("test101");
    	swim.setStart("20170109180200");
    	swim.setEnd("20170109180500");
    	swim.setMeter(100);
    	swim.setKcal(1000);
    	swim.setSpeed_avg(5);
    	swim.setActive_sec(100);
        swim.setCoordinate_array("24.001 116.001,24.002 116.002");
    	swim.setHrm_max(100);
    	swim.setBpm_array("80,100");
    	swim.setAltitude_array("");
    	
    	TrackBiz.getInstance().saveTrackData(swim).getGuid();

    	TriathlonEntity cycle = new TriathlonEntity();
    	cycle.setTrack_start("20170109180200");
    	cycle.setName("test102");
    	cycle.setStart("20170109180500");
    	cycle.setEnd("20170109180900");
    	cycle.setMeter(200);
    	cycle.setKcal(2000);
    	cycle.setSpeed_avg(7);
    	cycle.setActive_sec(200);
        cycle.setCoordinate_array("24.002 116.002,24.003 116.003");
    	cycle.setHrm_max(110);
    	cycle.setBpm_array("100,110");
    	cycle.setAltitude_array("");
    
    	
    	TriathlonEntity run = new TriathlonEntity();
    	run.setTrack_start("20170109180200");
    	run.setName("test103");
    	run.setStart("20170109180900");
    	run.setEnd("20170109181500");
    	run.setMeter(300);
    	run.setKcal(3000);
    	run.setSpeed_avg(11);
    	run.setActive_sec(300);
        run.setCoordinate_array("24.003 116.003,24.004 116.004");
    	run.setHrm_max(120);
    	run.setBpm_array("110,120");
    	run.setAltitude_array("");
    	
    }
}
