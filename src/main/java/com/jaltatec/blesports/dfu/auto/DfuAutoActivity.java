/*
 * Screen for upgrading the connected device's firmware, either by asking a server for a newer
 * build or by flashing a default image bundled in the app's assets. A server check needs a network
 * and a BLE connection before it starts GetVersionTask. The reply comes back as a local broadcast,
 * which dfuReceiver only hears between onResume and onPause and passes to onGotDfuVersion. That
 * method compares versions with compareVersions and shows a download dialog or a no-update dialog.
 * The manual path copies the asset to internal storage if needed and passes its file URI to
 * DfuActivity.
 */
package com.jaltatec.blesports.dfu.auto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.dfu.DfuActivity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.Network;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OTA升级(自动检查升级包、手动选择升级包)界面.
 */
public class DfuAutoActivity extends BackTitleBarActivity {
    private static final String TAG = "DfuAutoActivity";
    private TextView connectFirstView;
    private View updateLayout;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate called");
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);

        setContentView(R.layout.dfu_auto);

        // This must run after setContentView, because findViewById only finds views in the
        // inflated layout.
        findView();
    }

    private void findView() {
        setTitleString(R.string.upgrade);
        connectFirstView = (TextView) findViewById(R.id.tv_connect_first);
        updateLayout = findViewById(R.id.layout_update);
        progressBar = (ProgressBar) findViewById(R.id.pb_wait);
    }

    /**
     * Dispatches by view id to the two update actions; any other id falls to default and does
     * nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_check_update:
                doCheckUpdate();

                break;

            case R.id.btn_manual_update:
                doManualUpdate();

                break;

            default:
                break;
        }
    }

    /**
     * 手动更新
     */
    private void doManualUpdate() {
        // The firmware name from settings is used both as the asset name and as the file name
        // under getFilesDir(). If the file is absent, the asset is copied once. If it is still
        // absent afterwards, the copy failed and the method returns without starting anything.
        String fileName = SettingConfig.getDefaultFirmware();
        File defaultFirmware = getFirmwareFile(fileName);
        if (!defaultFirmware.exists()) {
            copyDefaultFirmware(fileName);
            if (!defaultFirmware.exists()) {
                return;
            }
        }

        // The local file URI tells DfuActivity which image to flash, and finishing removes this
        // screen from the back stack.
        Intent intent = new Intent(this, DfuActivity.class);
        intent.setData(Uri.fromFile(defaultFirmware));
        startActivity(intent);
        finish();
    }

    private File getFirmwareFile(String fileName) {
        return new File(getFilesDir() + File.separator + fileName);
    }

    private void copyDefaultFirmware(String fileName) {
        try {
            InputStream is = getAssets().open(fileName);
            // available() is taken as the full asset length, and the whole image is buffered in
            // memory. If fewer bytes arrive, readFully throws EOFException, which is an
            // IOException and lands in the catch below.
            int size = is.available();
            if (L.isDebug)
                L.i(TAG, "copyDefaultFirmware: filename=" + fileName + ", size=" + size);
            
            byte[] buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            is.close();
            
            OutputStream out = new FileOutputStream(getFirmwareFile(fileName));
            out.write(buffer);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Deleting removes any partial output, so the second exists() check in doManualUpdate
            // sees the failure and a broken file is not reused on a later tap.
            getFirmwareFile(fileName).delete();
        }
    }

    /**
     * 检查更新
     */
    private void doCheckUpdate() {
        // The checks run in order and stop at the first failure, so only one toast appears: no
        // network first, then no BLE link.
        if (!Network.isConnected(this)) {
            T.showShort(this, R.string.network_abnormal);
        }
        else if (!BleSportsApplication.getInstance().isBleConnected()) {
            T.showShort(this, R.string.connect_pedometer_first);
        }
        else {
            // Passing true shows a progress dialog while the request runs; the version itself
            // arrives later through dfuReceiver, not as a return value.
            GetVersionTask.execGetNewestVersionFromServer(this, true);
        }
    }

    private void showGetVersionFailedToast() {
        T.showShort(this, R.string.t_get_version_failed);
    }

    /**
     * 下载更新包.
     */
    private static void showDownloadAlert(final String version, final String path, final Activity context, boolean showIgnoreBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message is formatted with the server's version first and the device's current
        // software version second.
        builder.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title)
               .setMessage(context.getString(R.string.popup_download_now, 
            		    version, BleSportsApplication.getInstance().getDeviceSoftwareVersion()))
               .setPositiveButton(R.string.popup_yes, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // The file name is the text after the last '/', so "/fw/v2.zip" gives
                       // "v2.zip". A path with no '/' gives index -1 and keeps the whole path.
                       int index = path.lastIndexOf("/");
                       String fileName = path.substring(index + 1);
                       // the download address is the "dfu.server" setting (a system property)
                       new DownloadFile(context, 
                    		       System.getProperty("dfu.server", "https://www.vendor.example/web") + path,
                    		       fileName).execute();
                   }
               })
               .setNegativeButton(R.string.popup_no, null)
               .setCancelable(true);
        if (showIgnoreBtn) {
            // The ignore button appears only for automatic checks. It stores the version so that
            // later automatic checks skip it.
            builder.setNeutralButton(R.string.popup_ignore_version, 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DfuConfig.saveIgnoreVersion(version);
                            dialog.dismiss();
                        }
            });
        }

        builder.show();
    }
    
    private static void showNoUpdateAlert(final Activity context) {
        new AlertDialog.Builder(context)
        		.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.popup_title)
                .setMessage(R.string.popup_no_update)
                .setNegativeButton(R.string.popup_ok, null)
                .setCancelable(true).show();
    }

    /**
     * Decides which dialog, if any, to show for a server version. For a newer build, a manual
     * check always shows the download dialog without the ignore button, even for an ignored
     * version. An automatic check skips ignored versions. When nothing is newer, a manual check
     * reports that there is no update and an automatic check stays silent.
     */
    public static void onGotDfuVersion(final String version, final String path, 
                                       final Activity context, boolean isManualCheckUpgrade) {

        if (isNewVersion(version)) {
            boolean showIgnoreBtn = !isManualCheckUpgrade;
            if (isManualCheckUpgrade || !DfuConfig.isIgnoreVersion(version)) {
                showDownloadAlert(version, path, context, showIgnoreBtn);
            }
        }
        else {
        	if (isManualCheckUpgrade)
        		showNoUpdateAlert(context);
        }
    }

    private static boolean isNewVersion(String version) {
        // A version counts as newer only when the device's current software version sorts strictly
        // below the server's.
        return compareVersions(BleSportsApplication.getInstance().getDeviceSoftwareVersion(), version) < 0;
    }

    /**
     * Compares dot-separated versions segment by segment, padding the shorter one with "0", and
     * returns the result for the first segment that differs. Segments of 1 to 18 digits fit in a
     * long and compare as numbers, so "1.2" vs "1.10" compares 2 with 10 and returns a negative
     * value. Other segments compare as strings, so "" vs "1" is also negative. "1.2" and "1.2.0"
     * are equal. Only the sign is meaningful, since string comparison can return any magnitude.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d{1,18}") && y.matches("\\d{1,18}")) {
                c = Long.valueOf(x).compareTo(Long.valueOf(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private void onConnectStateChanged(boolean isConnected) {
        initView(isConnected);
    }

    /**
     * Shows either the connect-first hint or the update controls; INVISIBLE keeps each view's
     * space, so the layout does not shift.
     */
    private void initView(boolean isConnected) {
        if (isConnected) {
            connectFirstView.setVisibility(View.INVISIBLE);
            updateLayout.setVisibility(View.VISIBLE);
        }
        else {
            connectFirstView.setVisibility(View.VISIBLE);
            updateLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so version replies are handled
        // only while the screen is in the foreground, and each registration is paired with one
        // removal.
        registerDfuReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterDfuReceiver();
    }

    private void unregisterDfuReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(dfuReceiver);
    }

    private void registerDfuReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GetDfuVersion.BROADCAST_DFU_VERSION);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(dfuReceiver, intentFilter);
    }

    /**
     * Handles the version reply broadcast by GetDfuVersion and treats it as a manual check, so the
     * user gets either the download dialog or the no-update dialog.
     */
    private final BroadcastReceiver dfuReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (GetDfuVersion.BROADCAST_DFU_VERSION.equals(action)) {
                String version = intent.getStringExtra(GetDfuVersion.VERSION);
                String path = intent.getStringExtra(GetDfuVersion.PATH);
                onGotDfuVersion(version, path, DfuAutoActivity.this, true);
            }
        }
    };

}
