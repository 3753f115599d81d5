/*
 * Base activity that gets Bluetooth LE ready for its subclasses. On create it checks for an
 * adapter and LE support, finishing the activity if either is missing. It then asks the user to
 * turn Bluetooth on and registers one receiver for adapter state changes and system-dialog closes.
 * The receiver turns those events into overridable do* hooks, and it also re-sends adapter on/off
 * changes as an in-app local broadcast. startScan waits for the coarse location permission from
 * API 23 on, cycling through dialogs, system requests and onRequestPermissionsResult. One
 * alertDialog slot keeps a single permission dialog on screen at a time, and bleService is set
 * only through mServiceConnection.
 */
package com.jaltatec.library.ble;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.jaltatec.library.utils.SystemUtil;
import com.jaltatec.library.utils.zhy.L;

public abstract class BleActivity<E extends BleService> extends AppCompatActivity {
    public static final String TAG = "BleActivity";
    /**
     * Request codes given to requestPermissions; only REQUEST_PERMISSION_LOCATION is matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_LOCATION = 0x85;
    private static final int REQUEST_PERMISSION_OTHERS = 0x86;
    /**
     * Values of the "reason" extra that deviceStateListener reads from ACTION_CLOSE_SYSTEM_DIALOGS
     * to pick the home-key hook.
     */
    static final String SYSTEM_HOME_KEY = "homekey";
    static final String SYSTEM_RECENT_APPS = "recentapps";
    static final String SYSTEM_REASON = "reason";

    /**
     * Request code for the enable-Bluetooth system activity, matched again in onActivityResult.
     */
    private static final int REQ_ENABLE_BT =555;
    public static final int STATE_READY = 12;
    private static final int STATE_OFF = 10;
    private static final int PROFILE_CONNECTED = 20;
    private static final int PROFILE_DISCONNECTED = 21;
    /**
     * One slot shared by both permission dialogs: while it is non-null no new dialog is built. The
     * button handlers and checkPermission set it back to null so the next dialog can appear.
     */
    private AlertDialog alertDialog;

    protected BleService bleService = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * Extra and action of the local broadcast built in sendBtStateBroadcast; EXTRA_BT_ON is true
     * after the adapter turns on and false after it turns off.
     */
    public static final String EXTRA_BT_ON = "com.jaltatec.btOn";
    public static final String BROADCAST_BT_STATE = "com.jaltatec.btState";

    /**
     * One receiver serves both actions registered in initReceiver, and each if block tests the
     * action on its own, so an intent runs at most one branch.
     */
    private final BroadcastReceiver deviceStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG,"inside deviceStateListener ......................................................");
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null) {
                    if (reason.equals(SYSTEM_HOME_KEY)) {
                        Log.e(TAG,"SYSTEM_HOME_KEY");
                        doHomeKeyPressed();
                    } else if (reason.equals(SYSTEM_RECENT_APPS)) {
                        doHomeKeyLongPressed();
                    }
                }
            }

            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Defaulting to ERROR means a missing extra matches none of the cases below and is
                // ignored; STATE_TURNING_ON is ignored as well.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (L.isDebug) L.d("BluetoothAdapter.ACTION_STATE_CHANGEDstate is" +state);
                // Posted to the UI thread so subclass hooks may touch views. Each hook runs before
                // the broadcast, so subclass state is already updated when listeners hear the new
                // state.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (state == BluetoothAdapter.STATE_OFF) {
                            doBluetoothStateOff();
                            sendBtStateBroadcast(false);
                        }
                        else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                            doBluetoothTurningOff();
                        }
                        else if (state == BluetoothAdapter.STATE_ON) {
                            doBluetoothStateOn();
                            sendBtStateBroadcast(true);
                        }
                    }
                });
            }
        }
    };

    /**
     * Only stores or clears the service reference. bleService is null until connected and
     * again after a disconnect, so callers must check it, as disconnectDevice does.
     */
    protected ServiceConnection mServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            bleService = ((BleService.LocalBinder) rawBinder).getService();
            if (L.isDebug) L.d("onServiceConnected bleService= " + bleService);
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            if (L.isDebug) L.d("onServiceDisconnected: bleService");
            bleService = null;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.c();
        init();
    }

    /**
     * Checks run in order: first no adapter, then no LE feature, each showing a toast and
     * finishing. The user is asked to enable Bluetooth only when both pass, which keeps mBtAdapter
     * non-null inside enableBTWhenNeeded.
     */
    private void checkBtSupport() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBtAdapter==null) {
            Toast.makeText(this, R.string.libble_bt_not_available, Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, R.string.libble_bluetooth4_need, Toast.LENGTH_LONG).show();
                finish();
            } else {
                enableBTWhenNeeded();
            }
        }
    }

    private void sendBtStateBroadcast(boolean isOn) {
        Intent intent = new Intent(BROADCAST_BT_STATE);
        intent.putExtra(EXTRA_BT_ON, isOn);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void doBluetoothStateOff() {
    }

    protected void doBluetoothStateOn() {
    }

    protected void doBluetoothTurningOff() {
    }

    private void init() {
        // On the excluded model nothing is set up, and onDestroy skips unregistering under the
        // same test, so register and unregister stay paired. initReceiver still runs after
        // checkBtSupport calls finish(), so onDestroy has a receiver to remove.
        if (isRunOnPhone()) {
            checkBtSupport();
            initReceiver();
        }
    }

    /**
     * Returns true only when coarse location is already granted. Otherwise it returns false and,
     * if no dialog is pending, shows the explanation dialog when the system asks for a rationale,
     * or requests the permission directly. Once granted, it dismisses and clears any leftover
     * dialog so the slot is free for showPermissionAlertOfOthers.
     */
    @TargetApi(23)
    private boolean checkPermission () {
        boolean permited = true;
        int hasPermissionLocation = checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasPermissionLocation != PackageManager.PERMISSION_GRANTED) {
            if (alertDialog == null) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    showPermissionAlertOfLocation();
                } else {
                    requestPermissionLocation();//系统必须选择拒绝才会为false，或者第一次调用
                }
            }
            permited = false;
        } else {
            if (alertDialog != null) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                alertDialog = null;
            }
            permited = true;
        }
        return permited;
    }

    /**
     * Subclasses return false to skip the follow-up dialog for storage, phone-state and SMS
     * permissions after location is granted.
     */
    protected boolean isRequestPermissionOthers() {
        return true;
    }

    @TargetApi(23)
    private void requestPermissionLocation() {
        String[] permissions = new String[]{
                android.Manifest.permission.ACCESS_COARSE_LOCATION
        };
        requestPermissions(permissions, REQUEST_PERMISSION_LOCATION);
    }

    @TargetApi(23)
    private void requestPermissionOthers() {
        String[] permissions = new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.RECEIVE_SMS
        };
        requestPermissions(permissions, REQUEST_PERMISSION_OTHERS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which Android delivers when a request is interrupted, is
        // ignored. On denial the explanation dialog shows again, so the cycle repeats until the
        // user grants or exits.
        if (grantResults != null && grantResults.length != 0) {
            switch (requestCode) {
                case REQUEST_PERMISSION_LOCATION: {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {//点击允许
                        // startScan now passes checkPermission, which also clears the alertDialog
                        // slot so the other-permissions dialog below can be built.
                        startScan();
                        if (isRequestPermissionOthers()) {
                            showPermissionAlertOfOthers();
                        }
                    } else {//点击拒绝
                        showPermissionAlertOfLocation();
                    }
                    break;
                }
            }
        }
    }

    protected void startScan() {
        // Below API 23 permissions are granted at install, so the scan runs at once. From 23 on it
        // runs only when checkPermission returns true; otherwise onRequestPermissionsResult calls
        // startScan again after a grant.
        if (SystemUtil.getApiVersion() < 23) {
            // Passing false also resets the shared scanner to report each address once per scan,
            // for every user of it.
            BleScanner.getInstance(this,false).scanOrConnect();
        } else {
            if (checkPermission()) {
                BleScanner.getInstance(this,false).scanOrConnect();
            }
        }
    }

    /**
     * Not cancelable, so the user must pick a button. The positive one clears the slot and
     * requests the permission again; the negative one finishes the activity.
     */
    private void showPermissionAlertOfLocation() {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.libble_popup_title)
                    .setMessage(R.string.scanner_permission_rationale)
                    .setPositiveButton(R.string.libble_popup_know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionLocation();
                            alertDialog = null;
                        }
                    })
                    .setNegativeButton(R.string.exit_app, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BleActivity.this.finish();//退出应用程序
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Either button clears the slot, but only the positive one starts the system request for the
     * three extra permissions.
     */
    private void showPermissionAlertOfOthers() {
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.libble_popup_title)
                    .setMessage(getString(R.string.others_permission_rationale, SystemUtil.getAppName(this)))
                    .setPositiveButton(R.string.libble_popup_know, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissionOthers();
                            alertDialog = null;
                        }
                    })
                    .setNegativeButton(R.string.no_need, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog = null;
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    protected void doHomeKeyPressed() {
    }

    protected void doHomeKeyLongPressed() {
    }


    protected void initReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Registered on this activity's context, so it has to be removed in onDestroy before the
        // activity goes away.
        this.registerReceiver(deviceStateListener,filter);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        L.c();
        if (!isRunOnPhone()) {
            super.onDestroy();
            return;
        }
        // Unregistered only when init registered it; Android throws IllegalArgumentException for a
        // receiver that was never registered.
        unregisterReceiver(deviceStateListener);
        super.onDestroy();
    }

    protected void doBluetoothEnabled() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQ_ENABLE_BT is handled. doBluetoothEnabled fires only when the user accepts; a
        // refusal is just logged.
        switch (requestCode) {
            case REQ_ENABLE_BT:
                if (resultCode == Activity.RESULT_OK) {
                    if (L.isDebug) L.i("user do enabled bluetooth");
                    doBluetoothEnabled();
                } else {
                    if (L.isDebug) L.w("user refuse to enable bluetooth");
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.c();
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.c();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.c();
        if (!isRunOnPhone()) {
            return;
        }
    }

    private void enableBTWhenNeeded() {
        // Opens the system enable prompt only when the adapter is off; the answer comes back
        // through onActivityResult.
        if (!mBtAdapter.isEnabled()) {
            if (L.isDebug) L.w(" - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQ_ENABLE_BT);
        }
    }

    protected boolean isRunOnPhone() {
        // False only when Build.MODEL equals this exact string; every other model counts as a
        // phone.
        return !"Android SDK built for x86".equals(Build.MODEL);
    }

    protected void disconnectDevice() {
        // Does nothing while no service is bound, since mServiceConnection leaves bleService null
        // then.
        if (bleService != null) {
            bleService.getBleManager().disconnect();
        }
    }

}
