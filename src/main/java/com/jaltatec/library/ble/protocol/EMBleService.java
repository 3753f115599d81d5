/*
 * Runs one BLE link to a wearable device as an Android service and turns its GATT callbacks into
 * library data and connection-state events. onStartCommand resolves the device from the address in
 * the intent and asks the manager to connect. Connection, service-discovery and bonding callbacks
 * then move EMBleManager's state through CONNECTD to READY, and a disconnect or error closes GATT,
 * stops the service and reports DISCONNECTED. Characteristic reads and notifications are routed by
 * UUID to the pedometer or heart-rate helpers, to a DeviceInfoData listener, or to the currently
 * notifying mass-data listener.
 */
package com.jaltatec.library.ble.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.jaltatec.library.ble.BleGoogleManager;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.StandardBleUUID;
import com.jaltatec.library.ble.operation.BleOperation;
import com.jaltatec.library.utils.SystemUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.UUID;

public class EMBleService extends BleService {

    private static final String TAG = "BleSportsService ";
    private Handler mHandler;
    private BlePedoOperation pedoOperation;
    private BleHrmOperation hrmOperation;
    private BlePhoneOperation phoneOperation;
    long lastPairedMillis;
    /**
     * Action and extra keys for the local broadcasts sent below; receivers must register for these
     * exact strings.
     */
    public final static String EXTRA_FIRMWARE_VERSION = "com.jaltatec.blesports.EXTRA_FIRMWARE_VERSION";
    public final static String BROADCAST_FIRMWARE_VERSION_READED = "com.jaltatec.blesports.BROADCAST_FIRMWARE_VERSION_READED";
    public final static String EXTRA_DFU_DEVICE = "com.jaltatec.blesports.EXTRA_DFU_DEVICE";
    public final static String BROADCAST_DFU_FOUND = "com.jaltatec.blesports.BROADCAST_DFU_FOUND";
    public final static String BROADCAST_MAIN_PAGE_SHOULD_CHANGE = "BROADCAST_MAIN_PAGE_SHOULD_CHANGE";
    /**
     * Last listener that received a bulk-data packet, kept only so a switch to a different
     * notifying listener can be logged.
     */
    private BleOperation.OnMassDataListener lastMassDataListener;
    @Override
    public void onCreate() {
        super.onCreate();
        L.c();
        mHandler = new Handler(getApplicationContext().getMainLooper());
        // The helpers keep the bleManager reference they are given here, so it must already be set
        // when super.onCreate() returns; the pedometer and heart-rate branches of the read and
        // notify callbacks go through these objects.
        pedoOperation = new BlePedoOperation(this, bleManager);
        hrmOperation = new BleHrmOperation(this, bleManager);
        phoneOperation = new BlePhoneOperation(this, bleManager);
    }

    @Override
    @Deprecated
    public void onStart(final Intent intent, final int startId) {
        if (L.isDebug)
            Log.i(TAG, "onStart()");
        super.onStart(intent, startId);
    }

    /**
     * Overrides the base hook to build a BleGoogleManager bound to this service, passing the false
     * flag through unchanged.
     */
    @Override
    protected BleGoogleManager initializeManager() {
        return new BleGoogleManager(this, false);


    }

    @Override
    public void onDestroy() {
        if (L.isDebug)
            L.d("onDestroy");
        super.onDestroy();
    }

    /**
     * Sends the version under EXTRA_FIRMWARE_VERSION through LocalBroadcastManager, so only
     * receivers registered in this process get it.
     */
    private void sendFirmwareVersionReadedBroadcast(final String version) {
        final Intent versionIntent = new Intent(BROADCAST_FIRMWARE_VERSION_READED);
        versionIntent.putExtra(EXTRA_FIRMWARE_VERSION, version);
        LocalBroadcastManager.getInstance(EMBleService.this).sendBroadcast(versionIntent);
    }

    /**
     * Handles read results that carry a listener by testing the UUID against each known
     * characteristic in turn; an unmatched UUID is ignored and the listener is never called.
     * Battery, transparent and parameter reads hand the listener to pedoOperation, while the
     * device-information branches call it directly, so it must be non-null there.
     */
    @Override
    public void onCharacteristicRead(final UUID characUUID, final byte[] value,
                                     final EMBleManager.IDataListener listener) {
        if (StandardBleUUID.BS_CHAR_BATTERY_LEVEL_UUID.equals(characUUID)) {
            pedoOperation.onNotifyBatteryLevel(value, listener);
        } else if (NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID.equals(characUUID)) {
            pedoOperation.onNotifyTransparentData(value, listener);
        } else if (NordicBleUUID.DI_CHAR_SOFTWARE_VERSION.equals(characUUID)) {
            // Device-information values are decoded with new String(value), which uses the
            // platform default charset, and wrapped in the matching DeviceInfoData type; the
            // hardware, manufacturer, model and MAC branches repeat this pattern.
            final String versionString = new String(value);
            if (L.isDebug)
                L.d("software version=" + versionString);

            final DeviceInfoData.Software software = new DeviceInfoData.Software();
            software.revision = versionString;
            listener.onDataChanged(software);
        } else if (NordicBleUUID.DI_CHAR_HARDWARE.equals(characUUID)) {
            final String hardwareVersion = new String(value);
            if (L.isDebug)
                L.d("hardware version=" + hardwareVersion);
            final DeviceInfoData.Hardware hardware = new DeviceInfoData.Hardware();
            hardware.revision = hardwareVersion;
            listener.onDataChanged(hardware);
        } else if (NordicBleUUID.DI_CHAR_MANUFACTURER.equals(characUUID)) {
            final String manufacturer = new String(value);
            if (L.isDebug)
                L.d("manufacturer=" + manufacturer);
            final DeviceInfoData.Manufacturer manufacturerData = new DeviceInfoData.Manufacturer();
            manufacturerData.name = manufacturer;
            listener.onDataChanged(manufacturerData);
        } else if (NordicBleUUID.DI_CHAR_MODEL.equals(characUUID)) {
            final String model = new String(value);
            if (L.isDebug)
                L.d("model=" + model);
            final DeviceInfoData.Model modelData = new DeviceInfoData.Model();
            modelData.name = model;
            listener.onDataChanged(modelData);
        } else if (NordicBleUUID.DI_CHAR_MAC.equals(characUUID)) {
            final String address = new String(value);
            if (L.isDebug)
                L.d("mac=" + address);
            final DeviceInfoData.Mac macData = new DeviceInfoData.Mac();
            macData.address = address;
            listener.onDataChanged(macData);
        } else if (NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID.equals(characUUID)) {
            // An hourly-step read is forwarded without the listener, the same call made when an
            // hourly-step notification arrives.
            pedoOperation.onNotifyStepInHour(value);
        }else if(NordicBleUUID.UDS_CHAR_PARAM_UUID.equals(characUUID)){
            pedoOperation.onReadParameter(value, listener);
        }
    }

    /**
     * Read results without a listener are only logged; nothing is decoded or forwarded.
     */
    @Override
    public void onCharacteristicRead(final UUID characUUID, final byte[] value) {
        if (L.isDebug)
            L.v("onCharacteristicRead uuid=" + characUUID);
    }

    /**
     * Notifications are dispatched by UUID like reads, but the helpers are called without a
     * listener, and an unmatched UUID is dropped.
     */
    @Override
    public void onCharacteristicChanged(final UUID characUUID, final byte[] value) {
        if (L.isDebug)
            L.d("onCharacteristicChanged: uuid=" + characUUID);
        if (NordicBleUUID.UDS_CHAR_PARAM_UUID.equals(characUUID)) {
            pedoOperation.onNotifyParameter(value);
        } else if (NordicBleUUID.UDS_CHAR_TRANSPARENT_UUID.equals(characUUID)) {
            pedoOperation.onNotifyTransparentData(value);
        } else if (NordicBleUUID.UDS_CHAR_DATA_UUID.equals(characUUID)) {
            // Bulk-data packets go to whichever listener the static getNotifyingMassDataListener()
            // returns at this moment; when it returns null the packet is discarded.
            final BleOperation.OnMassDataListener massDataListener = BleOperation.OnMassDataListener.getNotifyingMassDataListener();
            if(null != massDataListener) {
                // The equals check against the previous receiver only drives the debug log;
                // delivery of the packet does not depend on it.
                if(!massDataListener.equals(lastMassDataListener) && L.isDebug) {
                    L.d("massDataListener changed, current=%s, last=%s", massDataListener, lastMassDataListener);
                }
                lastMassDataListener = massDataListener;
                massDataListener.receivedOnePacket(value);
            }
        } else if (NordicBleUUID.UDS_CHAR_HOUR_STEP_UUID.equals(characUUID)) {
            pedoOperation.onNotifyStepInHour(value);
        } else if (StandardBleUUID.HRM_CHAR_MEASURE_UUID.equals(characUUID)) {
            hrmOperation.onNotifyBpm(value);
        } else if (StandardBleUUID.BP_CHAR_MEASURE_UUID.equals(characUUID)) {
            hrmOperation.onNotifyBp(value);
        } else if (StandardBleUUID.BS_CHAR_BATTERY_LEVEL_UUID.equals(characUUID)) {
            pedoOperation.onNotifyBatteryLevel(value);
        }
    }

    @Override
    public void onCharacteristicWrite(final UUID characUUID, final UUID serviceUUID) {

    }

    @Override
    public void onReadRemoteRssi(int rssi) {
    }

    /**
     * Marks the link READY; reached either straight from service discovery when a bond already
     * exists or later from onBonded.
     */
    private void doBonded() {
        EMBleManager.getInstance(this).notifyConnectionStateChanged(EMBleManager.ConnectionState.READY);
    }

    @Override
    public void onCharacteristicWriteRequestNoResponse(UUID characUUID,
                                                       byte[] data) {

    }

    @Override
    public void onDeviceConnected() {
        if (L.isDebug)
            L.i("on device connected");
        EMBleManager.getInstance(this).notifyConnectionStateChanged(EMBleManager.ConnectionState.CONNECTD);
    }

    @Override
    public void onDeviceDisconnected() {
        if (L.isDebug)
            L.i("on device disconnected");
        // Teardown runs in this order: close GATT through the manager, request the stop (stopSelf
        // only schedules onDestroy, so the next line still runs), then report DISCONNECTED.
        bleManager.closeBluetoothGatt(false);
        stopSelf();
        EMBleManager.getInstance(this).notifyConnectionStateChanged(EMBleManager.ConnectionState.DISCONNECTED);
    }

    @Override
    public void onServicesDiscovered() {
        if (L.isDebug)
            L.i("on services discovered, android version=%d", SystemUtil.getApiVersion());

        // READY is reported only once bonding is settled: an existing bond reports it at once,
        // otherwise createBond starts pairing and onBonded completes the transition.
        if (bleManager.isBonded()) {
            doBonded();
        } else {
            if (L.isDebug)
                L.d("create bond...");
            bleManager.createBond();
        }
    }

    @Override
    public void onBondingRequired() {
        if (L.isDebug)
            L.d("onBonding。。。。。。。。。。");
    }

    @Override
    public void onBonded() {
        if (L.isDebug)
            L.i("onBonded..............");
        doBonded();
    }

    @Override
    public void onError(String message, int errorCode) {
        if (L.isDebug)
            L.e("error:" + message + ", errorCode=" + errorCode);
        // Every reported error is handled as a disconnect, so it also closes GATT and stops this
        // service.
        onDeviceDisconnected();
    }

    @Override
    public void onDeviceNotSupported() {
    }

    @Override
    protected BleService getServiceInstance() {
        return this;
    }

    @Override
    public void onDescriptorWrite(UUID descUUID) {
        if (L.isDebug)
            L.d("onDescriptorWrite succeed");
    }

    @Override
    public void onGattServerOpened() {
    }

    @Override
    public void onServiceAdded(UUID uuid) {
    }

    @Override
    public void onAddFirstService() {
    }

    /**
     * BluetoothDevice is Parcelable, so the whole device travels as the EXTRA_DFU_DEVICE extra to
     * in-process receivers.
     */
    private void sendDfuFoundBroadcast(final BluetoothDevice device) {
        final Intent dfuIntent = new Intent(BROADCAST_DFU_FOUND);
        dfuIntent.putExtra(EXTRA_DFU_DEVICE, device);
        LocalBroadcastManager.getInstance(this).sendBroadcast(dfuIntent);
    }

    /**
     * Carries no extras; receivers react to the action alone.
     */
    private void sendMainPageShouldChangeBroadcast() {
        final Intent broadcastIntent = new Intent(BROADCAST_MAIN_PAGE_SHOULD_CHANGE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The device address must arrive under the com.jaltatec.libraray.deviceMac extra; a null
        // intent or one without it throws UnsupportedOperationException instead of connecting.
        if (intent != null && intent.hasExtra("com.jaltatec.libraray.deviceMac")) {
            final String deviceAddress = intent.getStringExtra("com.jaltatec.libraray.deviceMac");

            // The fromScanner extra, default false, becomes the third argument of connect.
            final boolean autoConnect = intent.getBooleanExtra("com.jaltatec.libraray.fromScanner", false);
            if (L.isDebug)
                L.i("Service started");

            final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = manager.getAdapter();
            // getRemoteDevice throws IllegalArgumentException when the address string is not a
            // valid Bluetooth address.
            final BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
            bleManager.connect(device, false, autoConnect);
            // START_REDELIVER_INTENT has Android restart the service with this same intent if its
            // process is killed, so the connection is retried with the saved address.
            return START_REDELIVER_INTENT;
        } else {
            throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
        }
    }

}
