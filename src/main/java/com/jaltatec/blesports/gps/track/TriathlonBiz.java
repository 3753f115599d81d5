/*
 * Singleton data access for the cycling and running legs of a triathlon, stored as TriathlonEntity
 * rows that point at the swim TrackEntity through track_start. saveTriathlonData stamps guid,
 * deleted flag, sync status and type before inserting through the inherited dao. The finders query
 * by track_start, one of them sorted by index. The nested Triathlon groups a swim track with its
 * legs found through those finders. insertDebugData writes one sample swim plus a cycle and a run
 * that share its start.
 */
package com.jaltatec.blesports.gps.track;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.db.TriathlonEntity;
import com.jaltatec.blesports.sync.SyncBiz;
import com.jaltatec.library.utils.Guid;
import com.jaltatec.library.utils.zhy.L;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class TriathlonBiz extends SyncBiz<TriathlonEntity> {
    public static final int INDEX_CYCLING = 1;
    public static final int INDEX_RUNNING = 2;

    /**
     * Built only through from(); cycle or run stays null when no row with that index exists, and
     * if two rows share an index the later one in query order wins.
     */
    static class Triathlon {
        private TrackEntity swim;
        private TriathlonEntity cycle;
        private TriathlonEntity run;

        private Triathlon() {
        }
        public TrackEntity getSwim() {
            return swim;
        }

        public TriathlonEntity getCycle() {
            return cycle;
        }

        public TriathlonEntity getRun() {
            return run;
        }


        static public Triathlon from(TrackEntity entity) {
            Triathlon ret = new Triathlon();
            ret.swim = entity;
            // The swim track's start value must equal the legs' track_start for them to be found.
            List<TriathlonEntity> tris = TriathlonBiz.getInstance().findByTrackStart(entity.getStart());
            for (TriathlonEntity tri : tris) {
                if (tri.getIndex() == INDEX_CYCLING)
                    ret.cycle = tri;
                else if (tri.getIndex() == INDEX_RUNNING)
                    ret.run = tri;
            }

            return ret;
        }
    }

    private static TriathlonBiz instance;

    /**
     * Created on first call; the constructor takes its DAO from DatabaseHelper.getHelper(), so the
     * helper has to be usable before this is first reached.
     */
    public static TriathlonBiz getInstance() {
        if (null == instance) {
            instance = new TriathlonBiz();
        }
        return instance;
    }

    private TriathlonBiz() {
        dao = DatabaseHelper.getHelper().getTriathlonDao();
    }

    public void saveTriathlonData(TriathlonEntity entity) {
        entity.setGuid(Guid.genCompatGuid());
        entity.setDeleted(0);
        entity.setSync_status(1);
        // Type is derived from mode through TrackBiz.getType, so mode must already be set on the
        // entity before saving.
        entity.setType(TrackBiz.getType(entity.getMode()));

        dao.create(entity);
        if (L.isDebug) L.i("insert Triathlon Data: start=%s, index=%d", entity.getStart(), entity.getIndex());
    }

    public Triathlon findByTrack(TrackEntity entity) {
        return Triathlon.from(entity);
    }

    public List<TriathlonEntity> findByTrackStart(String trackStart) {
        return dao.queryForEq("track_start", trackStart);
   }

    // order by【index】 asc
    public List<TriathlonEntity> findByTrackStartOrdered(String trackStart) {
        // Stays null when the query throws SQLException, so callers get null on failure rather
        // than an empty list.
        List<TriathlonEntity> list = null;
        QueryBuilder<TriathlonEntity, String> qb = dao.queryBuilder();
        try {
            qb.where().eq("track_start", trackStart);
            qb.orderBy("index", true);
            list = dao.query(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * The swim start "20170109180200" is reused as track_start of both legs, so findByTrack on
     * this swim returns both; each leg's start equals the previous end.
     */
    public void insertDebugData() {
        // Swimming
        TrackEntity swim = new TrackEntity();
        swim.setMode(54);
        swim.setName("test101");
        swim.setStart("20170109180200");
        swim.setEnd("20170109180500");
        swim.setMeter(100);
        swim.setKcal(1000);
        swim.setSpeed_avg(5.0);
        swim.setActive_sec(100);
        swim.setCoordinate_array("24.001 116.001,24.002 116.002");
        swim.setHrm_max(100);
        swim.setBpm_array("80,100");
        swim.setAltitude_array("");

        TrackBiz.getInstance().saveTrackData(swim).getGuid();


        // Cycling
        TriathlonEntity cycle = new TriathlonEntity();
        cycle.setTrack_start("20170109180200");
        cycle.setIndex(TriathlonBiz.INDEX_CYCLING);

        cycle.setName("test102");
        cycle.setStart("20170109180500");
        cycle.setEnd("20170109180900");
        cycle.setMeter(200);
        cycle.setKcal(2000);
        cycle.setSpeed_avg(7.0);
        cycle.setActive_sec(200);
        cycle.setCoordinate_array("24.002 116.002,24.003 116.003");
        cycle.setHrm_max(110);
        cycle.setBpm_array("100,110");
        cycle.setAltitude_array("");

        TriathlonBiz.getInstance().saveTriathlonData(cycle);

        // Running
        TriathlonEntity run = new TriathlonEntity();
        run.setTrack_start("20170109180200");
        run.setIndex(TriathlonBiz.INDEX_RUNNING);
        run.setName("test103");
        run.setStart("20170109180900");
        run.setEnd("20170109181500");
        run.setMeter(300);
        run.setKcal(3000);
        run.setSpeed_avg(11.0);
        run.setActive_sec(300);
        run.setCoordinate_array("24.003 116.003,24.004 116.004");
        run.setHrm_max(120);
        run.setBpm_array("110,120");
        run.setAltitude_array("");

        TriathlonBiz.getInstance().saveTriathlonData(run);
    }


}
