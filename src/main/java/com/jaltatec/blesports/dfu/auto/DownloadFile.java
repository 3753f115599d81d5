/*
 * Downloads the file at a URL into the app's private files directory on a background thread.
 * Meanwhile a non-cancelable dialog shows the percent done. On success it starts DfuActivity with
 * a file Uri, whose path DfuActivity hands to the DFU library. An HTTP error or an exception
 * yields null and a toast instead. As an AsyncTask, each instance can run only once.
 */
package com.jaltatec.blesports.dfu.auto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.dfu.DfuActivity;
import com.jaltatec.library.utils.HttpUtil;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads a firmware file into the app's files dir, then opens DfuActivity with it.
 */
public class DownloadFile extends AsyncTask<Void, Integer, File> {
	private static final String TAG = "DownloadFile";
	private final Activity mContext;
	private final String mUrl;
	private final String mFileName;

	/**
	 * Created in onPreExecute and touched only from UI-thread callbacks.
	 */
	private ProgressDialog pDialog;

	public DownloadFile(Activity context, String url, String fileName) {
		mContext = context;
		mUrl = url;
		mFileName = fileName;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = new ProgressDialog(mContext);
		pDialog.setMessage(mContext.getText(R.string.dfu_downloading));
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMax(100);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	@Override
	protected File doInBackground(Void... params) {
		// A file of the same name from an earlier download is overwritten, because
		// FileOutputStream truncates it.
		File file = new File(mContext.getFilesDir(), mFileName);
		// try-with-resources closes the Response, and with it the connection, on every path,
		// including the early return.
		try (Response response = HttpUtil.getCall(mUrl).execute()) {
			ResponseBody body = response.body();
			if (!response.isSuccessful() || body == null) {
				if (L.isDebug)
					L.w("%s: download %s failed, code=%d", TAG, mUrl, response.code());
				return null;
			}

			// contentLength is -1 when the server sends no length; no progress is then published
			// and the bar stays at 0.
			long total = body.contentLength();
			long done = 0;
			byte[] buffer = new byte[4096];
			try (InputStream is = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
				int len;
				while ((len = is.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					// For example, 2048 of 8192 bytes gives 2048*100/8192 = 25 percent; the long
					// arithmetic keeps done*100 from overflowing.
					if (total > 0)
						publishProgress((int) (done * 100 / total));
				}
				out.flush();
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// Removes the partly written file so that no truncated firmware is left behind.
			file.delete();
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		pDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		super.onPostExecute(file);
		// Skipped once the activity is finishing, since its window may already be gone.
		if (pDialog.isShowing() && !mContext.isFinishing()) {
			pDialog.dismiss();
		}
		if (file == null) {
			T.showShort(mContext, R.string.dfu_download_failed);
			return;
		}

		Intent intent = new Intent(mContext, DfuActivity.class);
		// DfuActivity reads this Uri's path, so it must be a file Uri.
		intent.setData(Uri.fromFile(file));
		mContext.startActivity(intent);
	}
}
