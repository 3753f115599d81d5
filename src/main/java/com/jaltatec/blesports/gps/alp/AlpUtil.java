/*
 * Downloads the ALP file over HTTP into the app's private files directory and records the download
 * date in shared preferences, so a new download happens only once the stored date is too old.
 * downloadAlpFile returns early when there is no network or the file is not expired, then fetches
 * asynchronously through OkHttp. The file and its date are written only after a successful
 * response, and getAlpFile gives the path other code reads.
 */
package com.jaltatec.blesports.gps.alp;

import android.content.Context;

import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.HttpUtil;
import com.jaltatec.library.utils.Network;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.SPUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AlpUtil {

    private static final String KEY_ALP_DATE = "alp_date";
    private static final String ALP_FILE_URL = "http://alp.u-blox.com/current_7d.alp";
    private static final String ALP_FILE_NAME = "current_7d.alp";

    public static void downloadAlpFile(Context ctx) throws IOException {
        // the file's address is the "alp.url" setting (a system property)
        downloadAlpFile(System.getProperty("alp.url", ALP_FILE_URL), ctx);
    }

    /**
     * Returns true when no date is stored; otherwise compares the stored date with today minus six
     * days. With a stored day 10 and today day 15, the limit is day 9, which is before day 10, so
     * not expired; on day 16 the limit is day 10, not before it, so expired.
     */
    public static boolean isAlpFileExpired(Context ctx) {
        String existAlpFileDateStr = SPUtils.getString(ctx, KEY_ALP_DATE, null);
        if (L.isDebug) L.d("downloaded alp file date=%s", existAlpFileDateStr);
        if (existAlpFileDateStr != null) {
            Date expectDate = DateUtil.subtractDay(DateUtil.getCurrentDate(), 6);
            if (expectDate.before(DateUtil.parse(existAlpFileDateStr))) {
                if (L.isDebug) L.i("no need download alp file........");
                return false;
            }
        }
        return true;
    }

    public static void downloadAlpFile(String url, final Context ctx) throws IOException {
        if (!Network.isConnected(ctx)) {
            return;
        }
        if (!isAlpFileExpired(ctx)) return;
        Call call = HttpUtil.getCall(url);
        // The request runs on an OkHttp thread, so this method returns before the file exists; a
        // failed request stores no date, so the next call tries again.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedOutputStream bos = null;
                try {
                    if (!response.isSuccessful()) {
                        response.close();
                        return;
                    }
                    // The whole body is read into memory before any file is opened, so a failed
                    // read leaves any earlier file untouched.
                    byte[] bytes = response.body().bytes();
                    bos =
                            new BufferedOutputStream(new FileOutputStream(getAlpFile(ctx)));
                    bos.write(bytes, 0, bytes.length);
                    bos.flush();
                    bos.close();
                    // Cleared after a normal close so the finally block does not close the stream
                    // a second time.
                    bos = null;
                    // The date is saved only after the bytes are flushed and closed, so a failed
                    // write leaves the file counted as expired.
                    SPUtils.put(ctx, KEY_ALP_DATE, DateUtil.getCurrentDateString());
                } catch (Exception e) {
                    L.e(e);
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        });
    }

    public static File getAlpFile(Context ctx) {
        return getAlpFile(ctx, ALP_FILE_NAME);
    }

    private static File getAlpFile(Context ctx, String fileName) {
        // Resolves to the app-private files directory, which needs no storage permission.
        File mediaFile = new File(ctx.getFilesDir() + File.separator + fileName);
        if (L.isDebug) L.d("alp File name=" + mediaFile.getPath());
        return mediaFile;
    }

}
