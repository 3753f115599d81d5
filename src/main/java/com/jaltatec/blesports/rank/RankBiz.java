package com.jaltatec.blesports.rank;

import com.jaltatec.blesports.db.DatabaseHelper;
import com.jaltatec.blesports.db.RankEntity;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Lazily created singleton over the rank table, which holds only the latest download of the
 * weekly step ranking. It is not a SyncBiz: the rows have no guid and are never uploaded.
 */
public class RankBiz {

    private static RankBiz instance;

    private RuntimeExceptionDao<RankEntity, Void> dao;

    private RankBiz() {
        dao = DatabaseHelper.getHelper().getRankDao();
    }

    public static RankBiz getInstance() {
        if (instance == null) {
            instance = new RankBiz();
        }
        return instance;
    }

    /**
     * Highest step count first. Returns null when the query fails.
     */
    public List<RankEntity> getRankOfStepWeek() {
        QueryBuilder<RankEntity, Void> qb = dao.queryBuilder();
        try {
            qb.orderBy("value", false);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the whole ranking in one transaction, so a failure keeps the old list.
     */
    public void saveRankOfStepWeek(final List<RankEntity> list) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getHelper().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            dao.deleteBuilder().delete();
                            for (RankEntity one : list) {
                                dao.create(one);
                            }
                            return null;
                        }
                    });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
