/*
 * Runs a BLE scan for five seconds at a time and lists the devices reported through local
 * deviceFound broadcasts. When a service UUID is given, only devices whose advertising data
 * matches it are kept. Each broadcast either adds a row or, for an address already listed,
 * refreshes that row's signal value and icon in the list behind a SimpleAdapter. The host activity
 * must implement OnDeviceSelectedListener: tapping a row stops the scan, dismisses the dialog and
 * reports a DeviceInfo, while cancelling stops the scan and reports onDialogCanceled. The receiver
 * is registered when the dialog is built and removed in onDestroyView.
 */
package com.jaltatec.blesports.about;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.util.Constants;
import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.ble.util.BleUtil;
import com.jaltatec.library.utils.zhy.L;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ScannerFragment extends DialogFragment {
	/**
	 * Keys of each row map. The icon, name and address feed the adapter's views, while the raw
	 * RSSI value is kept only to build the DeviceInfo on selection.
	 */
	public static final String RSSI_ICON = "icon";
	public static final String RSSI_VALUE = "rssi";
	public static final String DEVICE_ADDRESS = "address";
    public static final String DEVICE_NAME = "name";
    private static final String PARAM_UUID = "param_uuid";
	/**
	 * In milliseconds; scanTimer stops the scan this long after each startScan.
	 */
	private static final long SCAN_DURATION = 5 * 1000;
	private SimpleAdapter adapter;
	/**
	 * Backing list for the adapter; indexOf with a DeviceInfo finds a row by address through
	 * DeviceInfo.equals.
	 */
	List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
    /** This is if you want to seach only this uuid devices */
    private UUID mUuid;
    private OnDeviceSelectedListener mListener;
    private Handler mHandler = new Handler();
    private Button mScanButton;
    private boolean mIsScanning = false;
	private ListView listView;

    /**
     * Posted by startScan and removed on selection and on cancel, so no automatic stop runs after
     * either.
     */
    private Runnable scanTimer = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

    /**
     * Creates new instance of the Scanner Fragment dialog.
     */
    public static ScannerFragment getInstance(final UUID uuid) {
        // The UUID is set directly and also saved in the arguments so onCreate can restore it if
        // the fragment is recreated; a null UUID turns the advertising-data filter off.
        final ScannerFragment fragment = new ScannerFragment();
        fragment.mUuid = uuid;
        final Bundle args = new Bundle();
        args.putSerializable(PARAM_UUID, uuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The activity where this dialog is started must implement this interface to receive the result
        try {
            mListener = (OnDeviceSelectedListener) activity;
        } catch (final ClassCastException e) {
            // A host that does not implement the listener fails at attach time, before any scan
            // starts.
            throw new ClassCastException(activity.toString() + " must implement OnDeviceSelectedListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUuid = (UUID) getArguments().getSerializable(PARAM_UUID);
        }
    }
    
    @Override
    public void onDestroyView() {
    	L.c();
    	// Pairs with the registration made in onCreateDialog.
    	unregisterReceiver();
    	super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
    	// Registered here and removed in onDestroyView, so devices arrive only while the dialog
    	// view exists.
    	registerReceiver();
    	
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.scanner_fragment, null);

        final ListView listview = (ListView) dialogView.findViewById(android.R.id.list);
        View emptyView = dialogView.findViewById(R.id.empty_view);
        listview.setEmptyView(emptyView);
        
		// Only the icon, name and address keys are bound to the row layout. The adapter reads data
		// directly, so changes show after notifyDataSetChanged.
		adapter = new SimpleAdapter(getActivity(), data, R.layout.scanner_list_item, new String[]{RSSI_ICON, DEVICE_NAME, DEVICE_ADDRESS}, new int[]{R.id.rssi, R.id.name, R.id.address});
		// Adding items to ListView
		listview.setAdapter(adapter);
		
		builder.setTitle(R.string.scanner_title);

        // Create the dialog
        final AlertDialog dialog = builder.setView(dialogView).create();

        // One button toggles: while scanning it cancels the dialog, otherwise it starts a new
        // scan, and startScan and stopScan switch its label.
        mScanButton = (Button) dialogView.findViewById(R.id.action_cancel);

        // Report the chosen device
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The timer is removed so its stopScan cannot run after dismissal. Dismiss, unlike
                // cancel, does not call onCancel, so only onDeviceSelected reaches the listener.
                stopScan();
                mHandler.removeCallbacks(scanTimer);
                dialog.dismiss();
                
                // 通知监听者用户选择了这个设备
                HashMap<String, Object> item = data.get(position);
    			String addr = (String) item.get(DEVICE_ADDRESS);
    			String name = (String) item.get(DEVICE_NAME);
    			// Both branches of addOrUpdateListItem store RSSI_VALUE, so this unboxing never
    			// meets a missing entry.
    			int rssi = (Integer)item.get(RSSI_VALUE);
    			DeviceInfo deviceInfo = new DeviceInfo(name, addr, rssi);
                mListener.onDeviceSelected(deviceInfo);
            }
        });
        
        // Add action buttons
        mScanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.action_cancel) {
                    if (mIsScanning){
                        // cancel leads to onCancel, which stops the scan, clears the timer and
                        // notifies onDialogCanceled.
                        dialog.cancel();
                    } else {
                        startScan();
                    }
                }
			}
		});
        
        // After recreation from saved state no scan starts on its own; the user presses the button
        // to begin one.
        if (savedInstanceState == null) { // 第一次创建Dialog
            startScan();
        }
        return dialog;
    }

    /**
     * Marks scanning, relabels the button as cancel, then arms the stop timer.
     */
    private void startScan() {
        BleScanner.getInstance(getActivity()).startScan();
        mIsScanning = true;
        mScanButton.setText(R.string.scanner_action_cancel);
        mHandler.postDelayed(scanTimer, SCAN_DURATION);
    }
    
    private void stopScan() {
        // Uses the application as context instead of getActivity, which returns null once the
        // fragment is detached.
        BleScanner.getInstance(BleSportsApplication.getInstance()).stopScan();
        mIsScanning = false;
        mScanButton.setText(R.string.scanner_action_scan);
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        stopScan();
        mHandler.removeCallbacks(scanTimer);
        mListener.onDialogCanceled();
    }

	private void addOrUpdateListItem(DeviceInfo device) {
		// ArrayList.indexOf calls device.equals on each row, and DeviceInfo.equals compares its
		// address with the row's address, so a device seen again is found by MAC. For example, a
		// second broadcast from a listed address with rssi -70 updates that row to -70 and the
		// two-bar icon instead of adding a row.
		int index = data.indexOf(device);
		if (index >= 0) {
			HashMap<String, Object> item = data.get(index);
			item.put(RSSI_VALUE, device.rssi);
			item.put(RSSI_ICON, getIcon(device.rssi));
		} else {
			// 往列表追加item
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put(DEVICE_NAME, device.name);
			item.put(DEVICE_ADDRESS, device.address);
			item.put(RSSI_VALUE, device.rssi);
			item.put(RSSI_ICON, getIcon(device.rssi));
			data.add(item);
		}
	}

	/** 根据Rssi值返回信号显示的图标 */
	private int getIcon(int rssi) {
		// Thresholds are strict: -96 gives no bars, -95 one bar, -80 two bars and -65 three bars.
		// The -100 default used when a broadcast lacks an RSSI shows no bars.
		int icon;
		if (rssi < -95) {
			icon = R.drawable.ic_rssi_0_bar;
		} else if (rssi < -80) {
			icon = R.drawable.ic_rssi_1_bar;
		} else if (rssi < -65) {
			icon = R.drawable.ic_rssi_2_bars;
		} else {
			icon = R.drawable.ic_rssi_3_bars;
		}
		return icon;
	}
	
	private void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jaltatec.libraray.deviceFound");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
	}

	private void unregisterReceiver() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (L.isDebug) {
				L.d("onReceive,action=" + action);
			}
			if ("com.jaltatec.libraray.deviceFound".equals(action)) {
				onDeviceFound(intent);
			}
		}
	};

	private void onDeviceFound(Intent intent) {
		String name = intent.getStringExtra("com.jaltatec.libraray.deviceName");
        // Names flagged by Constants.isIllegalDevice are dropped before any other check.
        if(Constants.isIllegalDevice(name)){
        	if(L.isDebug){
        		L.w("It's %s device , our app should not connect to it", name);
        	}
            return;
        }
		// With a UUID set, a device is listed only if BleUtil.decodeDeviceAdvData accepts its scan
		// record for that UUID.
		if (mUuid != null) {
			byte[] scanRecord = intent.getByteArrayExtra("com.jaltatec.libraray.scanRecord");
			if (!BleUtil.decodeDeviceAdvData(scanRecord, mUuid)) {
				return;
			}
		}
		String address = intent.getStringExtra("com.jaltatec.libraray.deviceMac");
		// A broadcast without an RSSI is listed with -100.
		int rssi = intent.getIntExtra("com.jaltatec.libraray.rssi", -100);
		DeviceInfo deviceInfo = new DeviceInfo(name, address, rssi);
		addOrUpdateListItem(deviceInfo);
		// Refreshes the list after every accepted broadcast, whether a row was added or updated.
		adapter.notifyDataSetChanged();
	}
    
    /**
     * onDeviceSelected follows a row tap; onDialogCanceled follows any cancel of the dialog.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(DeviceInfo device);
        void onDialogCanceled();
    }

    /**
     * equals accepts a row HashMap so list lookups match by address alone; any other argument
     * falls back to Object identity. Being an inner, non-static class, each instance is tied to
     * its fragment.
     */
    class DeviceInfo implements Serializable {
    	public String name;
    	public String address;
    	public int rssi;
		public DeviceInfo(String name, String address, int rssi) {
			super();
			this.name = name;
			this.address = address;
			this.rssi = rssi;
		}
		
		@Override
		public boolean equals(Object o) {
			if(o instanceof HashMap){ // 传入的是集合的数据项
				@SuppressWarnings({ "unchecked", "rawtypes" })
				HashMap<String, Object> item = (HashMap)o;
				return this.address.equals(item.get(DEVICE_ADDRESS));
			}else{
				return super.equals(o);
			}
		}
    }
}
