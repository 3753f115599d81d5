/*
 * Runs one version request off the main thread, optionally behind a progress dialog, and shows a
 * toast if it fails. The request object comes from getSyncObj, which always picks
 * GetFirmwareVersion. A successful reply reaches the screen through the broadcast sent by
 * saveDownData, so this task reports only failure.
 */
package com.jaltatec.blesports.dfu.auto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.sync.SyncTemplate;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

public class GetVersionTask extends AsyncTask<Void, Void, Boolean> {
	private final Activity mContext;
	private final boolean isShowProgress;
	private GetDfuVersion versionRequest;
	
	private ProgressDialog pDialog;
	
	public GetVersionTask(Activity context, boolean showProgress, GetDfuVersion syncObj) {
		mContext = context;
		isShowProgress = showProgress;
		versionRequest = syncObj;
	}
	
	private static GetDfuVersion getSyncObj(Activity ctx) {
		return GetFirmwareVersion.getInstance(ctx);
	}
	
	public static void execGetNewestVersionFromServer(Activity ctx, boolean showProgress) {
		new GetVersionTask(ctx, showProgress, getSyncObj(ctx)).execute();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (isShowProgress) {
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage(mContext.getText(R.string.please_wait));
			pDialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			if (L.isDebug)
				L.i("get newest firmware version from server");
			// Any result other than SYNC_SUCCESS, or any exception, counts as failure.
			if(versionRequest.sync() == SyncTemplate.SYNC_SUCCESS)
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// pDialog is null when no progress was requested and may already be closed, so both are
		// checked before dismissing it.
		if (isShowProgress && pDialog != null && pDialog.isShowing()) {
			pDialog.dismiss();
		}
		if (!result) {
			T.showShort(mContext, R.string.t_get_version_failed);
		}
	}
}
