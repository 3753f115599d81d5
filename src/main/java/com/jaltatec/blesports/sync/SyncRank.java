package com.jaltatec.blesports.sync;

import com.jaltatec.blesports.db.RankEntity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.rank.RankBiz;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download only: the weekly step ranking arrives under "score_step_week" as {user_id, value}
 * rows and replaces the rank table. The server ranks from the pedometer rows synced before.
 */
public class SyncRank extends SyncTemplate {

	private static SyncRank instance;

	private SyncRank() {
	}

	public static SyncRank getInstance() {
		if (instance == null) {
			instance = new SyncRank();
		}
		return instance;
	}

	@Override
	protected String getSyncUri() {
		return "/sync/rank";
	}

	@Override
	protected void saveDownData(JSONObject jsonResult) throws JSONException {
		JSONArray array = jsonResult.getJSONArray(SCORE_STEP_WEEK);
		List<RankEntity> list = new ArrayList<RankEntity>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject one = array.getJSONObject(i);
			RankEntity entity = new RankEntity();
			entity.setUser_id(one.getString(USER_ID));
			entity.setValue(one.getInt("value"));
			list.add(entity);
		}
		// Parsed completely before the table is touched, so a bad row leaves the old ranking.
		RankBiz.getInstance().saveRankOfStepWeek(list);
	}

	@Override
	protected JSONObject getUpData() throws JSONException {
		JSONObject all = new JSONObject();
		all.put(USER_ID, LoginConfig.getUserId());
		all.put(USER_PWD, LoginConfig.getUserPwd());
		return all;
	}
}
