/*
 * Provides one process-wide entry point for a Bluetooth LE wearable. It scans through BleScanner,
 * connects by starting and binding EMBleService, relays adapter on/off broadcasts, and forwards
 * device commands to the BlePedoOperation, BleHrmOperation and BlePhoneOperation singletons. The
 * shared isReady flag gates almost every device command. It turns true only when
 * notifyConnectionStateChanged receives READY; before that each gated call just returns, logging a
 * warning in debug builds, and never calls its listener. On READY the manager first switches on
 * mass-data notifications, syncs the clock and reads the device flag into functionFlag, then tells
 * connection listeners. readDeviceInfo chains five single-value reads with Bolts tasks and hands
 * back one combined result.
 */
package com.jaltatec.library.ble.protocol;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.ble.BleService;
import com.jaltatec.library.ble.operation.BleOperation;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

public class EMBleManager {
    /**
     * Warning logged by every gated command when it is called before the connection reaches READY;
     * it is only written when L.isDebug is set.
     */
    private static final String NOT_READY = "ble not ready, connect device first or wait a moment";
    private static EMBleManager instance;
    private Context mContext;
    /**
     * Set by mServiceConnection once the bind succeeds and cleared when the service disconnects;
     * while it is null, disconnect ends in its catch block.
     */
    private BleService bleService;
    /**
     * The add methods keep these lists free of duplicates, and listeners are notified in the order
     * they were added.
     */
    private List<BluetoothStateListener> bluetoothStateListeners = new ArrayList<>();
    private List<ConnectionStateListener> connectionStateListeners = new ArrayList<>();
    /**
     * True only while the last state passed to notifyConnectionStateChanged was READY; every gated
     * command checks it first.
     */
    private boolean isReady;
    /**
     * Static copy of the function flag read from the device after each READY; it holds 0, the int
     * default, until the first read answers, and package code reads it through getFunctionFlag.
     */
    private static int functionFlag;

    private EMBleManager(Context context) {
        mContext = context;
    }

    /**
     * The application context of the first call's context is kept for the singleton's lifetime,
     * and the context passed on later calls is ignored. The Bluetooth state receiver is
     * registered once, when the instance is created.
     */
    public static EMBleManager getInstance(Context context) {
        // The unlocked check skips the lock on later calls; the second check under the class lock
        // stops two first callers from each creating an instance.
        if (instance == null) {
            synchronized (EMBleManager.class) {
                if (instance == null) {
                    instance = new EMBleManager(context.getApplicationContext());
                    instance.registerReceiver();
                }

            }

        }
        return instance;
    }

    static int getFunctionFlag() {
        return functionFlag;
    }

    public void startScanDevice(BleScanner.ScannerCallback callback) {
        // A null callback fails here at once instead of reaching the scanner.
        if (callback == null) throw new NullPointerException("Scanner callback can't be null");
        BleScanner.getInstance(mContext).setCallback(callback).startScan();
    }

    public void stopScanDevice() {
        BleScanner.getInstance(mContext).stopScan();
    }

    /**
     * A plain connect passes false for the fromScanner extra; reConnectDevice passes true.
     */
    public void connectDevice(String mac) {
        connectDevice(mac, false);
    }

    public void reConnectDevice(String mac) {
        connectDevice(mac, true);

    }

    private void connectDevice(String mac, boolean isFromScanner) {
        Intent intent = new Intent(mContext, EMBleService.class);
        // The MAC and the flag travel to EMBleService as intent extras under these two keys.
        intent.putExtra("com.jaltatec.libraray.deviceMac", mac);
        intent.putExtra("com.jaltatec.libraray.fromScanner", isFromScanner);
        // bindService with flags 0 (no BIND_AUTO_CREATE) does not create the service itself, so it
        // is the startService call that brings the service up and keeps it running; the binding
        // then delivers the binder to mServiceConnection.
        mContext.startService(intent);
        mContext.bindService(intent, mServiceConnection, 0);
    }

    public void disconnect() {
        // If no binding has happened yet, bleService is null and this throws before unbindService
        // runs. That exception, and any from unbinding a connection that is not bound, is
        // swallowed, so disconnect then does nothing visible.
        try {
            bleService.getBleManager().disconnect();
            mContext.unbindService(mServiceConnection);
        } catch (Exception ignored) {

        }
    }

    /**
     * Registered on the application context, so the receiver lives as long as the singleton; it
     * hears only adapter state changes.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(bluetoothStateReceiver, filter);
    }

    private void unregisterReceiver() {
        mContext.unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Runs on the thread that delivers the broadcast (the main thread for a receiver registered
     * without a handler) and calls each Bluetooth listener in turn with true for on and false for
     * off.
     */
    private void notifyBluetoothStateChanged(boolean enable) {
        if (L.isDebug) {
            L.d("bluetooth state listener count=%d", bluetoothStateListeners.size());
        }
        for (BluetoothStateListener bl : bluetoothStateListeners) {
            bl.onBluetoothStateChanged(enable);
        }
    }

    /**
     * contains uses equals, so adding the same listener twice keeps one entry and it is notified
     * once per event.
     */
    public void addBluetoothStateListener(BluetoothStateListener listener) {
        if (!bluetoothStateListeners.contains(listener)) {
            bluetoothStateListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeBluetoothStateListener(BluetoothStateListener listener) {
        bluetoothStateListeners.remove(listener);
    }

    public void addConnectionStateListener(ConnectionStateListener listener) {
        if (!connectionStateListeners.contains(listener)) {
            connectionStateListeners.add(listener);
        }
    }

    public void removeConnectionStateListener(ConnectionStateListener listener) {
        connectionStateListeners.remove(listener);
    }

    /**
     * Called on every connection change; it is the only place in this class that writes isReady.
     * The flag is set before the work below so the readPedometerFlagData call in the READY branch
     * passes its own readiness check. For READY: isReady becomes true, notifications and time sync
     * are requested, the flag read is sent, and only then do listeners get READY. CONNECTD and
     * DISCONNECTED both set it to false.
     */
    void notifyConnectionStateChanged(ConnectionState state) {
        isReady = state == ConnectionState.READY;
        if (isReady) {
            BlePedoOperation.getInstance().enableMassDataNotify(true); // it's important!!!!!
            BlePedoOperation.getInstance().syncTime();
            // The callback overwrites the static functionFlag whenever the device answers, so each
            // new READY refreshes it.
            readPedometerFlagData(new IDataListener<PedometerFlagData>() {
                @Override
                public void onDataChanged(PedometerFlagData data) {
                    functionFlag = data.functionFlag;
                }
            });
        }
        if (L.isDebug) {
            L.d("connection state listener count=%d", connectionStateListeners.size());
        }
        // Listeners are told after the READY setup requests have been sent, so a listener that
        // issues commands in onConnectionStateChange finds isReady already true.
        for (ConnectionStateListener listener : connectionStateListeners) {
            listener.onConnectionStateChange(state);
        }
    }

    public void readPedometerHistoryData(IDataListener<PedometerHistoryData> listener) {
        // Readiness gate shared by the commands below: when not READY the call returns at once,
        // the listener is never called, and the caller gets no error, only a debug-build warning.
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().writeCmdOfReadOfflineData(listener);
    }

    public void readBatteryData(IDataListener<BatteryData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readBatteryPower(listener);
    }

    public void startBatteryNotify(IDataListener<BatteryData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().startBatteryNotify(listener);
    }

    /**
     * The same listener receives both the notification updates and the single read result; each
     * half checks readiness on its own.
     */
    public void startBatteryNotifyAndReadOnce(IDataListener<BatteryData> listener) {
        startBatteryNotify(listener);
        readBatteryData(listener);
    }

    public void stopBatteryNotify() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().stopBatteryNotify();
    }

    //readHrmHistory
    public void readTimerHrmHistoryData(IDataListener<TimerHrmBpHistoryData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        // Interval heart-rate history is read through the heart-rate operation singleton, not the
        // pedometer one.
        BleHrmOperation.getInstance().writeCmdOfReadHrmIntervalHistory(listener);
    }

    //readHrm
    public void startDetectHrmBp(IDataListener<HrmBpData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BleHrmOperation.getInstance().writeCmdOfStartHrm(listener);
    }

    public void stopDetectHrmBp() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BleHrmOperation.getInstance().writeCmdOfStopHrm();
    }

    public void readPedometerFlagData(IDataListener<PedometerFlagData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readTransparentData(listener);
    }

    public void startPedometerFlagNotify(IDataListener<PedometerFlagData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().startTransparentNotify(listener);
    }

    /**
     * Same pattern as the battery pair: the listener is registered for notifications first, then
     * one read is requested.
     */
    public void startPedometerFlagNotifyAndReadOnce(IDataListener<PedometerFlagData> listener) {
        startPedometerFlagNotify(listener);
        readPedometerFlagData(listener);
    }

    public void stopPedometerFlagNotify() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().stopTransparentNotify();
    }

    public void readDeviceManufacturer(IDataListener<DeviceInfoData.Manufacturer> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readDeviceManufacturer(listener);
    }

    public void readDeviceModel(IDataListener<DeviceInfoData.Model> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readDeviceModel(listener);
    }

    public void readDeviceHardware(IDataListener<DeviceInfoData.Hardware> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readDeviceHardware(listener);
    }

    public void readDeviceSoftware(IDataListener<DeviceInfoData.Software> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readDeviceSoftwareVersion(listener);
    }

    public void readDeviceMacAddress(IDataListener<DeviceInfoData.Mac> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readDeviceMacAdress(listener);
    }

    /**
     * Each onSuccessTask step starts the next read only after the previous one has produced its
     * value. The device therefore sees the five requests one at a time, in the order MAC,
     * manufacturer, model, hardware, software, and each result is copied into the shared info
     * object.
     */
    public void readDeviceInfo(final IDataListener<DeviceInfoData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        // One info object is captured by every continuation and filled step by step; the listener
        // receives it only after all five fields have been assigned.
        final DeviceInfoData info = new DeviceInfoData();
        // Task.forResult(null) is an already completed task, giving the chain a successful start
        // so the first continuation runs and issues the MAC read.
        Task.forResult(null).onSuccessTask(new Continuation<Object, Task<String>>() {
            @Override
            public Task<String> then(Task<Object> task) throws Exception {
                return readMacAddressTask();
            }
        }).onSuccessTask(new Continuation<String, Task<String>>() {
            @Override
            public Task<String> then(Task<String> task) throws Exception {
                info.mac = new DeviceInfoData.Mac();
                info.mac.address = task.getResult();
                return readManufacturerTask();
            }
        }).onSuccessTask(new Continuation<String, Task<String>>() {
            @Override
            public Task<String> then(Task<String> task) throws Exception {
                info.manufacturer = new DeviceInfoData.Manufacturer();
                info.manufacturer.name = task.getResult();
                return readModelTask();
            }
        }).onSuccessTask(new Continuation<String, Task<String>>() {
            @Override
            public Task<String> then(Task<String> task) throws Exception {
                info.model = new DeviceInfoData.Model();
                info.model.name = task.getResult();
                return readHardwareTask();
            }
        }).onSuccessTask(new Continuation<String, Task<String>>() {
            @Override
            public Task<String> then(Task<String> task) throws Exception {
                info.hardware = new DeviceInfoData.Hardware();
                info.hardware.revision = task.getResult();
                return readSoftwareTask();
            }
        }).continueWith(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                // onSuccessTask passes a faulted task through without running its continuation, so
                // an error from any earlier step lands here. It is logged and the listener is not
                // called, so no partial info is delivered.
                if (task.isFaulted()) {
                    L.e(task.getError());
                } else {
                    info.software = new DeviceInfoData.Software();
                    info.software.revision = task.getResult();
                    listener.onDataChanged(info);
                }
                return null;
            }
        });


    }

    /**
     * Turns the callback read into a Task completed by the first callback. If the device is not
     * ready, the read returns without calling back, the task stays pending, and the readDeviceInfo
     * chain waits on it.
     */
    private Task<String> readMacAddressTask() {
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        readDeviceMacAddress(new IDataListener<DeviceInfoData.Mac>() {
            @Override
            public void onDataChanged(DeviceInfoData.Mac data) {
                tcs.setResult(data.address);
            }
        });
        return tcs.getTask();

    }

    /**
     * Same wrapping as readMacAddressTask, yielding the manufacturer name.
     */
    private Task<String> readManufacturerTask() {
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        readDeviceManufacturer(new IDataListener<DeviceInfoData.Manufacturer>() {
            @Override
            public void onDataChanged(DeviceInfoData.Manufacturer data) {
                tcs.setResult(data.name);
            }
        });
        return tcs.getTask();

    }

    /**
     * Same wrapping, yielding the model name.
     */
    private Task<String> readModelTask() {
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        readDeviceModel(new IDataListener<DeviceInfoData.Model>() {
            @Override
            public void onDataChanged(DeviceInfoData.Model data) {
                tcs.setResult(data.name);
            }
        });
        return tcs.getTask();

    }

    /**
     * Same wrapping, yielding the hardware revision.
     */
    private Task<String> readHardwareTask() {
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        readDeviceHardware(new IDataListener<DeviceInfoData.Hardware>() {
            @Override
            public void onDataChanged(DeviceInfoData.Hardware data) {
                tcs.setResult(data.revision);
            }
        });
        return tcs.getTask();

    }

    /**
     * Same wrapping, yielding the software revision that ends the readDeviceInfo chain.
     */
    private Task<String> readSoftwareTask() {
        final TaskCompletionSource<String> tcs = new TaskCompletionSource<>();
        readDeviceSoftware(new IDataListener<DeviceInfoData.Software>() {
            @Override
            public void onDataChanged(DeviceInfoData.Software data) {
                tcs.setResult(data.revision);
            }
        });
        return tcs.getTask();

    }

    /**
     * Delegates to startHourStepNotifyAndReadOnce, whose body sends the single readHourStep
     * request.
     */
    public void readHourStepData(IDataListener<HourStepData> listener) {
        startHourStepNotifyAndReadOnce(listener);
    }

    public void startHourStepNotify(IDataListener<HourStepData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().startHourStepNotify(listener);
    }

    public void startHourStepNotifyAndReadOnce(IDataListener<HourStepData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readHourStep(listener);

    }

    public void stopHourStepNotify() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().stopHourStepNotify();
    }

    /**
     * Personal, reminder, alarm and sedentary settings map to parameter pages 1 to 4 on the
     * device; these writes take no listener, so this API gives no confirmation.
     */
    public void writePersonalData(ParamPersonalData param) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().saveParameterPage1ToDevice(param);
    }

    public void writeReminderData(ParamReminderData param) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().saveParameterPage2ToDevice(param);
    }

    public void writeAlarmData(ParamAlarmData param) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().saveParameterPage3ToDevice(param);
    }

    public void writeSedentaryData(ParamSedentaryData param) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().saveParameterPage4ToDevice(param);
    }

    /**
     * Reads the stored parameters back as one ParamData through the listener.
     */
    public void readAllParameterData(IDataListener<ParamData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().readParameterData(listener);
    }

    public void writeWeatherData(WeatherData data) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().writeCmdOfWeather(data);
    }

    /**
     * Wraps the listener in an OnEventMassDataListener and installs it through a static setter on
     * BleOperation.OnMassDataListener, so the registration is held outside this manager;
     * stopEventLinstener passes null to clear it.
     */
    public void startEventLinstener(IDataListener<EventData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BleOperation.OnMassDataListener.setNotifyingMassDataListener(new OnEventMassDataListener().setDataCallback(listener));

    }

    public void stopEventLinstener() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BleOperation.OnMassDataListener.setNotifyingMassDataListener(null);

    }

    /**
     * The event listener is installed before the enter-camera command is written, so events the
     * device sends after switching mode already have a receiver. exitCameraMode leaves that
     * listener in place; stopEventLinstener removes it.
     */
    public void enterCameraMode(IDataListener<EventData> listener) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        startEventLinstener(listener);
        BlePedoOperation.getInstance().writeCmdOfEnterCamera();
    }

    public void exitCameraMode() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().writeCmdOfExitCamera();
    }

    /**
     * The find-device command starts the vibration; stopVibrateDevice sends the silent command to
     * end it.
     */
    public void startVibrateDevice() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().writeCmdOfFindDevice();
    }

    public void stopVibrateDevice() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePedoOperation.getInstance().writeCmdOfSilentDevice();
    }

    /**
     * Sends the value from data.source.getValue() together with data.content; a null data or
     * source throws once the readiness check has passed.
     */
    public void writeReceivedMessage(MessageData data) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePhoneOperation.getInstance().writeCmdOfReceivedMessage(data.source.getValue(), data.content);
    }

    public void writeIncommingCall(String PhoneContact) {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePhoneOperation.getInstance().writeCmdOfIncomingCall(PhoneContact);
    }

    public void writeIncommingCallHandled() {
        if (!isReady) {
            if (L.isDebug) {
                L.w(NOT_READY);
            }
            return;
        }
        BlePhoneOperation.getInstance().writeCmdOfOffhook();
    }

    /**
     * Receives the binder from the bindService call in connectDevice. The cast requires
     * EMBleService to return a BleService.LocalBinder; any other binder type throws
     * ClassCastException here.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            bleService = ((BleService.LocalBinder) rawBinder)
                    .getService();
            if (L.isDebug) L.d("onServiceConnected bleService= " + bleService);

        }

        // Android calls this when the bound service's process goes away; clearing bleService makes
        // a later disconnect end in its catch block.
        public void onServiceDisconnected(ComponentName classname) {
            if (L.isDebug) L.d("onServiceDisconnected: bleService");
            bleService = null;
        }
    };

    public interface BluetoothStateListener {
        void onBluetoothStateChanged(boolean enable);
    }

    public interface ConnectionStateListener {
        void onConnectionStateChange(ConnectionState state);
    }

    /**
     * Data callbacks are typed by an AData subtype, so each command's listener receives only its
     * own data class.
     */
    public interface IDataListener<T extends AData> {
        void onDataChanged(T data);
    }

    /**
     * Only READY sets isReady; CONNECTD and DISCONNECTED both leave commands blocked.
     */
    public enum ConnectionState {
        CONNECTD, DISCONNECTED, READY
    }

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (L.isDebug) L.d("action=%s", action);
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Integer.MIN_VALUE is the fallback when the extra is missing, so it matches
                // neither check below. Intermediate states such as turning on or off are ignored
                // too, so listeners hear only the final on and off states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (L.isDebug) L.d("BluetoothAdapter.ACTION_STATE_CHANGED" + "state is" + state);
                if (state == BluetoothAdapter.STATE_OFF) {
                    notifyBluetoothStateChanged(false);

                } else if (state == BluetoothAdapter.STATE_ON) {
                    notifyBluetoothStateChanged(true);

                }
            }

        }
    };


}
