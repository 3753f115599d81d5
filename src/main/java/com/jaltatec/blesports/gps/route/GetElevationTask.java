/*
 * Fetches altitudes for a route in the background and updates the calling RouteActivity.
 * onPreExecute can show a progress dialog. doInBackground runs a SyncTemplate subclass on
 * "/elevation" that sends the route's coordinate string; its saveDownData stores the returned
 * elevations string in the entity, sets sync status 1 and saves it through RouteBiz. onPostExecute
 * dismisses the dialog, then either shows a failure toast or redraws the elevation chart and
 * updates the sync button.
 */
package com.jaltatec.blesports.gps.route;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.blesports.sync.SyncTemplate;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import org.json.JSONException;
import org.json.JSONObject;

public class GetElevationTask extends AsyncTask<Void, Void, Boolean> {

	private final RouteActivity mContext;
	private final boolean isShowProgress;
	private RouteEntity routeEntity;
	private ProgressDialog pDialog;

	public GetElevationTask(RouteActivity context, boolean isShowProgress, RouteEntity routeEntity) {
		this.mContext = context;
		this.isShowProgress = isShowProgress;
		this.routeEntity = routeEntity;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isShowProgress) {
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage(mContext.getText(R.string.getting_elevation));
			pDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			GetElevation getElevation = new GetElevation();
			int result = getElevation.sync();

			// Only a sync() result of 0 counts as success; any other value or exception reports
			// failure.
			return result == 0 ? true : false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (isShowProgress && pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		if (!result) {
			T.showShort(mContext, R.string.get_elevation_failed);
		} else {
			// routeEntity is the same object saveDownData updated, so the chart reads the newly
			// stored altitude_array.
			mContext.updateElevationChart(routeEntity);
			mContext.setSyncBtnVisible();
		}
	}

	private class GetElevation extends SyncTemplate {

		private static final String TAG = "GetElevation";

		private static final String ELEVATIONS = "elevations";
		private static final String COORDINATE_ARRAY = "coordinate_array";

		@Override
		protected String getSyncUri() {
			return "/elevation";
		}

		@Override
		protected void saveDownData(JSONObject jsonResult) throws JSONException {
			// getString throws JSONException when the key is missing, and the exception propagates
			// out of saveDownData.
			String elevations = jsonResult.getString(ELEVATIONS);
			routeEntity.setAltitude_array(elevations);
			routeEntity.setSync_status(1);
			RouteBiz.getInstance().updateRoute(routeEntity);

			if (L.isDebug) {
				L.i("saveDownData....elevations=" + elevations);
			}
		}

		@Override
		protected JSONObject getUpData() throws JSONException {
			JSONObject upData = new JSONObject();
			String coordinateArray = routeEntity.getCoordinate_array();
			// Removes one trailing comma, so "a b,c d," is sent as "a b,c d"; a second trailing
			// comma would stay.
			if (coordinateArray.endsWith(",")) {
				coordinateArray = coordinateArray.substring(0, coordinateArray.length() - 1);
			}

			upData.put(COORDINATE_ARRAY, coordinateArray);
			return upData;
		}
	}
}
