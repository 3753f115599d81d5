/*
 * Base screen that wraps each subclass's layout in a shared title bar and links that bar to
 * Bluetooth, cloud sync and sharing. onCreate inflates the title_bar layout, and the overridden
 * setContentView methods then place subclass content inside its container. Taps go through one
 * click listener to hook methods, and flings on the calendar bar become record-swipe hooks. Two
 * local broadcast receivers are used: the BLE-state one lives from onCreate to onDestroy, while
 * the sync-request one is active only between onResume and onPause. SyncTask uploads data chosen
 * by device type, and onDeviceFound filters scan results to either start BleSportsService or
 * announce a device in firmware-upgrade mode.
 */
package com.jaltatec.blesports;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.jaltatec.blesports.dfu.auto.DfuAutoActivity;
import com.jaltatec.blesports.dfu.auto.GetVersionTask;
import com.jaltatec.blesports.login.LoginActivity;
import com.jaltatec.blesports.login.LoginConfig;
import com.jaltatec.blesports.menu.SlideMenuActivity;
import com.jaltatec.blesports.menu.SpinnerAdapter;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.sync.SyncHeartRate;
import com.jaltatec.blesports.sync.SyncHrmDynamic;
import com.jaltatec.blesports.sync.SyncHrmInterval;
import com.jaltatec.blesports.sync.SyncLap;
import com.jaltatec.blesports.sync.SyncPedometer;
import com.jaltatec.blesports.sync.SyncPedometerDetail;
import com.jaltatec.blesports.sync.SyncPoi;
import com.jaltatec.blesports.sync.SyncRank;
import com.jaltatec.blesports.sync.SyncRoute;
import com.jaltatec.blesports.sync.SyncSleep;
import com.jaltatec.blesports.sync.SyncSleepDetail;
import com.jaltatec.blesports.sync.SyncTarget;
import com.jaltatec.blesports.sync.SyncTrack;
import com.jaltatec.blesports.sync.SyncTrackToday;
import com.jaltatec.blesports.sync.SyncTriathlon;
import com.jaltatec.blesports.sync.SyncUserInfo;
import com.jaltatec.blesports.util.Constants;
import com.jaltatec.blesports.util.StringUtil;
import com.jaltatec.library.ble.BleScanner;
import com.jaltatec.library.ble.NordicBleUUID;
import com.jaltatec.library.ble.util.BleUtil;
import com.jaltatec.library.utils.CameraUtil;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.DisplayUtil;
import com.jaltatec.library.utils.Foreground;
import com.jaltatec.library.utils.Network;
import com.jaltatec.library.utils.ResourceUtil;
import com.jaltatec.library.utils.ScreenShot;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Subclasses must implement the today and swipe hooks; the other on... methods are empty hooks
 * they may override. Subclasses should call setContentView only after super.onCreate, because
 * container is assigned there.
 */
public abstract class TitleBarActivity extends SlideMenuActivity {
	private static final String TAG = "TitleBarActivity";
	@SuppressLint("ClickableViewAccessibility")
	protected final Handler mHandler = new Handler();
	
	/**
	 * Holds the subclass content; it stays null until onCreate, so the View-taking setContentView
	 * overloads fail if called earlier.
	 */
	private FrameLayout container;

	public static final String EXTRA_TITLE_NAME = "extra_title_name";
	public static final String EXTRA_TITLE_ICON = "extra_title_icon";
	public static final String BROADCAST_REQUEST_SYNC = "com.jaltatec.blesports.BROADCAST_REQUEST_SYNC";

	/**
	 * Request code for the calendar screen; onActivityResult matches on it to read the chosen
	 * date.
	 */
	private static final int REQ_CALENDAR = 31;

	private View calendarBar;

	protected Button calendarBtn;
	protected Button todayBtn;
	private ImageView syncBtn;
	protected ImageView bluetoothIv;
	private TextView titleTv;

	/**
	 * Minimum fling distance in pixels on either axis, computed once at class load; the
	 * application instance must already exist by then.
	 */
	private static final int SWIPE_THRESHOLD = DisplayUtil.dip2px(BleSportsApplication.getInstance(), 50);
	
	/**
	 * Static so it is shared by every screen of this type; a newly created screen reads it in
	 * onCreate to continue a flicker another screen started.
	 */
	private static boolean isBluetoothAnimating = false;

	/**
	 * One listener serves every title-bar control and dispatches on the view id.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.calendar_btn:
				onCalendarBtnClicked();
				break;

			case R.id.today_btn:
				onTodayBtnClicked();
				break;

			case R.id.title_bar_menu_btn:
				// The same button toggles the slide menu, opening it only while the main screen is
				// showing.
				if (slideMenu.isMainScreenShowing()) {
					slideMenu.openMenu();
				} else {
					slideMenu.closeMenu();
				}
				break;

			case R.id.title_bar_name:
				// A new spinner is built on each tap, anchored to the title text.
				SpinnerAdapter spinnerAdapter = new SpinnerAdapter(TitleBarActivity.this, titleTv);
				spinnerAdapter.show();
				break;

			case R.id.ib_share:
				onShareBtnClicked();
				break;

			case R.id.ib_sync:
				onSyncBtnClicked(v);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Active only while the screen is resumed, so only the visible screen reacts to a sync
	 * request. A sync request also checks for newer firmware when the device is connected. The
	 * version broadcast passes its version and path to DfuAutoActivity.
	 */
	private final BroadcastReceiver syncRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (L.isDebug) {
				L.d("onReceive,action=" + action);
			}
			
			if (BROADCAST_REQUEST_SYNC.equals(action)) {
				onReceivedSyncRequest();
				
				if(BleSportsApplication.getInstance().isBleConnected()){
					doCheckUpgrade();
				}
				
			} else if("com.jaltatec.blesports.dfu.version".equals(action)){
				String version = intent.getStringExtra("version");
				String path = intent.getStringExtra("path");
				DfuAutoActivity.onGotDfuVersion(version, path, TitleBarActivity.this, false);
				
			}
		}
	};

	/**
	 * Registered for the whole life of the screen, so screens lower in the back stack also keep
	 * their Bluetooth icon in step.
	 */
	private final BroadcastReceiver bleStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (L.isDebug) {
				L.d("onReceive,action=" + action);
			}
			
			if ("com.jaltatec.blesports.BROADCAST_CONNECT_STATE".equals(action)) {
				// A missing extra counts as disconnected.
				boolean isConnected = intent.getBooleanExtra("com.jaltatec.blesports.EXTRA_IS_CONNECTED", false);
				onConnectStateChanged(isConnected);
				
			}else if("com.jaltatec.blesports.BROADCAST_MASS_DATA_FINISH".equals(action)){
				onMassDataFinished();
			}
		}
	};

	/**
	 * Horizontal moves are tested before vertical ones, so a diagonal fling past the threshold on
	 * both axes counts as a record swipe. For example, with a 100 px threshold, x going from 300
	 * to 100 gives 200 > 100, which calls swipeToNextRecord. Returning true consumes every fling,
	 * even one too short to act on.
	 */
	protected final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (L.isDebug) {
				L.v("Fling Happened!  swipe threshold=%d px", SWIPE_THRESHOLD);
			}

			if ((e1.getX() - e2.getX()) > SWIPE_THRESHOLD) {
				swipeToNextRecord();

			} else if ((e1.getX() - e2.getX()) < -SWIPE_THRESHOLD) {
				swipeToPreviousRecord();

			} else if ((e1.getY() - e2.getY()) > SWIPE_THRESHOLD) {
				onSwipeUp();
				
			} else if ((e1.getY() - e2.getY()) < -SWIPE_THRESHOLD) {
				onSwipeDown();
				
			}
			return true;
		}
	};

	protected GestureDetector gestureDetector;
	/**
	 * gestureDetector is assigned in initTitleBar before any view gets this listener, so it is
	 * never null when a touch arrives.
	 */
	protected final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouch(View v, MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}
	};
	
	/**
	 * Both accessors synchronize on the class, so threads reading and writing the shared flag see
	 * each other's updates.
	 */
	public synchronized static boolean isBluetoothAnimating() {
		return isBluetoothAnimating;
	}

	public synchronized static void setIsBluetoothAnimating(boolean isBluetoothAnimating) {
		TitleBarActivity.isBluetoothAnimating = isBluetoothAnimating;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Calls the superclass method directly, because this class's own override inflates into
		// container, which does not exist yet.
		super.setContentView(R.layout.title_bar);
		container = (FrameLayout) (findViewById(R.id.container));
		initTitleBar();
		
		// Paired with the unregister call in onDestroy.
		registerBleStateReceiver();
		
		// Resumes the icon flicker when another screen left it running; onResume may then hide the
		// icon if the device is no longer connected.
		if(isBluetoothAnimating()){
			startBluetoothAnimation();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflates the subclass layout and attaches it to container rather than replacing the
		// whole window, which keeps the title bar.
		LayoutInflater.from(this).inflate(layoutResID, container);
	}
	
	/**
	 * Depends on calendarBar, which is only set after onCreate.
	 */
	public void setShowCalendarBar(boolean isShowCalendarBar){
		if(isShowCalendarBar){
			calendarBar.setVisibility(View.VISIBLE);
		}else{
			calendarBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void setContentView(View view) {
		container.addView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		container.addView(view, params);
	}

	/**
	 * The title and icon come from intent extras; when an extra is absent, the entry at the first
	 * spinner-filter index is used. For example, with no extras and a filter[0] of 2, the screen
	 * shows names[2] with icons[2]. An icon extra of 0 counts as absent.
	 */
	private void initTitleBar() {
		Intent intent = getIntent();

		String titleString = intent.getStringExtra(EXTRA_TITLE_NAME);
		if (titleString == null) {
			String[] names = getResources().getStringArray(R.array.dropdown_name);
			int[] filter = TitleBarUtil.getSpinnerFilter(this);
			titleString = names[filter[0]];
		}

		int icon = intent.getIntExtra(EXTRA_TITLE_ICON, 0);
		if (icon == 0) {
			int[] icons = ResourceUtil.getDrawableIds(this, R.array.dropdown_icon);
			int[] filter = TitleBarUtil.getSpinnerFilter(this);
			icon = icons[filter[0]];
		}

		titleTv = (TextView) findViewById(R.id.title_bar_name);
		titleTv.setText(titleString);
		titleTv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(icon), null, null, null);
		titleTv.setOnClickListener(onClickListener);

		calendarBtn = (Button) findViewById(R.id.calendar_btn);
		calendarBtn.setOnClickListener(onClickListener);
		// The calendar button gets the gesture listener as well as the click listener, so a fling
		// that starts on it still changes records.
		calendarBtn.setOnTouchListener(onTouchListener);

		todayBtn = (Button) findViewById(R.id.today_btn);
		todayBtn.setOnClickListener(onClickListener);

		calendarBar = findViewById(R.id.calendar_bar);
		calendarBar.setOnTouchListener(onTouchListener);

		gestureDetector = new GestureDetector(this, gestureListener);

		ImageView menuImg = (ImageView) findViewById(R.id.title_bar_menu_btn);
		menuImg.setOnClickListener(onClickListener);

		syncBtn = (ImageView) findViewById(R.id.ib_sync);
		syncBtn.setOnClickListener(onClickListener);

		ImageView shareBtn = (ImageView) findViewById(R.id.ib_share);
		shareBtn.setOnClickListener(onClickListener);

		bluetoothIv = (ImageView) findViewById(R.id.iv_bluetooth);
	}
	
	/**
	 * Shows the icon only while the application reports a BLE connection; INVISIBLE keeps the
	 * title-bar layout from shifting.
	 */
	private void setBluetoothIvVisibility(){
		if(BleSportsApplication.getInstance().isBleConnected()){
			bluetoothIv.setVisibility(View.VISIBLE);
		}else{
			bluetoothIv.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, StringUtil.format("onActivityResult(): requestCode={0}, resultCode={1}", requestCode, resultCode));

		// Cancelled results are ignored, so the extras of a dismissed calendar are never read.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQ_CALENDAR:
			// Falls back to the current time when the extra is missing.
			long millis = data.getLongExtra("selectedDateMillis",
					Calendar.getInstance().getTimeInMillis());
			Date date = DateUtil.millis2Date(millis);
			onCalendarSelectDate(date);
			break;

		default:
			break;
		}
	}

	/*
	 * abstract methods
	 */
	protected abstract void onTodayBtnClicked();

	/**
	 * The chosen date returns through onActivityResult under REQ_CALENDAR and then reaches
	 * onCalendarSelectDate.
	 */
	protected void onCalendarBtnClicked() {
		Intent intent = new Intent(TitleBarActivity.this, CalendarActivity.class);
		startActivityForResult(intent, REQ_CALENDAR);
	}

	protected void onCalendarSelectDate(Date date) {
	};

	/**
	 * Saves a screenshot to a new media-store file, then shares only that image, with no text.
	 */
	protected void onShareBtnClicked() {
		File f = CameraUtil.newImageInMediaStore("IMG_Smart-iMovement.png");
		ScreenShot.shoot(this, f.getPath());
		
		showShare(null, f.getPath());
	}

	/**
	 * Initialises the share SDK on every call. A null or empty text or path is left unset, so
	 * either one can be shared alone.
	 */
	public void showShare(String shareText, String imagePath) {
		L.d(TAG, "showShare: shareText=" + shareText + ", imagePath=" + imagePath);

		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		// text to share
		if (shareText != null && shareText.length() > 0) {
			oks.setText(shareText);
		}

		// local path of the image to share
		if (imagePath != null && imagePath.length() > 0) {
			oks.setImagePath(imagePath);
		}

		 oks.setDialogMode();

		oks.show(this);
	}

	protected String buildSharedText() {
		return "";
	}

	protected abstract void swipeToPreviousRecord();

	protected abstract void swipeToNextRecord();

	protected void saveTodayOnlineData(){};
	
	/**
	 * Local today data is saved first, whether or not a sync follows. After that, the network is
	 * checked before login, so an offline user gets the network toast rather than the login
	 * screen.
	 */
	public void onSyncBtnClicked(View v) {
		saveTodayOnlineData();
		if (!Network.isConnected(this)) {
			showNetworkToast();
			return;
		}

		if (LoginConfig.getUserId() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			return;
		}

		new SyncTask().execute();
	}

	protected void showNetworkToast() {
		Toast.makeText(BleSportsApplication.getInstance(), R.string.network_abnormal, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An inner class, so it uses this screen's sync button. The sync calls run in sequence; the
	 * first exception skips the rest and yields false, which leaves the earlier uploads in place.
	 */
	public class SyncTask extends AsyncTask<Void, Void, Boolean> {
		protected void onPreExecute() {
			Animation animation = AnimationUtils.loadAnimation(TitleBarActivity.this, R.anim.rotate);
			syncBtn.startAnimation(animation);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				if(L.isDebug){
					L.i("sync data with cloud server");
				}				
				// User info and target are synced for every device, device-specific data follows,
				// and rank comes last.
				SyncUserInfo.getInstance().sync();
				SyncTarget.getInstance().sync();

				if (SettingConfig.isDevice198()) {
					SyncPedometer.getInstance().sync();
					SyncPedometerDetail.getInstance().sync();
					SyncSleep.getInstance().sync();
					SyncSleepDetail.getInstance().sync();

				} else if (SettingConfig.isDevice199()) {
					SyncPedometer.getInstance().sync();
					SyncPedometerDetail.getInstance().sync();
					SyncSleep.getInstance().sync();
					SyncSleepDetail.getInstance().sync();

					// DYNAMIC_HRM and UV firmware both sync dynamic and interval heart data,
					// TIMER_HRM syncs interval only, and HRM syncs plain heart rate.
					switch (SettingConfig.getFirmware199()) {
					case DYNAMIC_HRM:
					case UV:
						SyncHrmDynamic.getInstance().sync();
						SyncHrmInterval.getInstance().sync();
						break;

					case TIMER_HRM:
						SyncHrmInterval.getInstance().sync();
						break;

					case HRM:
						SyncHeartRate.getInstance().sync();
						break;

					default:
						break;
					}
				} else if (SettingConfig.isDevice353()) {
					// The 353 device syncs pedometer totals but no pedometer detail or sleep; it
					// adds its route and activity records.
					SyncPedometer.getInstance().sync();

					SyncPoi.getInstance().sync();
					SyncRoute.getInstance().sync();
					SyncTrack.getInstance().sync();
					SyncTriathlon.getInstance().sync();
					SyncLap.getInstance().sync();

					SyncTrackToday.getInstance().sync();    //触发一次同步轨迹

				}

				SyncRank.getInstance().sync();

				return true;

			} catch (Exception e) {
				if (L.isDebug) {
					L.e("sync failed: %s", e);
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The rotation stops whatever the result.
			syncBtn.clearAnimation();
			if (result) {
				T.showShort(TitleBarActivity.this, R.string.sync_succeed);
				onSyncSucceed();
			} else {
				T.showShort(TitleBarActivity.this, R.string.sync_failed);
			}
			super.onPostExecute(result);
		}
	}

	protected void onSyncSucceed() {
	}

	/**
	 * True from this screen's first start until the app goes to the background (no screen of it
	 * started, as Foreground tells); onAppEnterForegound and onAppEnterBackgound mark the changes.
	 */
	private boolean isAppInForeground;

	/**
	 * Reports the background move once per foreground period, because it clears the flag; a stale
	 * check finds Foreground not in the background and does nothing.
	 */
	private final Runnable backgroundCheck = new Runnable() {
		@Override
		public void run() {
			if (isAppInForeground && Foreground.getInstance().isBackground()) {
				isAppInForeground = false;
				onAppEnterBackgound();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Fires on the first start and after a reported background move; later starts while the
		// flag is still true do not fire it again.
		if (!isAppInForeground) {
			isAppInForeground = true;
			onAppEnterForegound();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Foreground decides after the same delay, counted from the same stop.
		mHandler.postDelayed(backgroundCheck, Foreground.BACKGROUND_CHECK_DELAY_MS);
	}

	protected void onAppEnterForegound() {
	}

	protected void onAppEnterBackgound() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate, so it hides an icon restored there when the device is not
		// connected.
		setBluetoothIvVisibility();
		// Paired with the unregister call in onPause.
		registerSyncRequestReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterSyncRequestReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterBleStateReceiver();
	}

	protected void unregisterSyncRequestReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(syncRequestReceiver);
	}

	protected void registerSyncRequestReceiver() {
		L.c();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_REQUEST_SYNC);
		filter.addAction("com.jaltatec.blesports.dfu.version");
		LocalBroadcastManager.getInstance(this).registerReceiver(syncRequestReceiver, filter);
	}

	/**
	 * Skipped silently when offline, unlike a sync, which shows a toast.
	 */
	private void doCheckUpgrade(){
		if(L.isDebug){
			L.i("check if have newer firmware");
		}
		
		if(Network.isConnected(this)){
			GetVersionTask.execGetNewestVersionFromServer(this, false);
		}
	}

	/**
	 * Unlike the sync button, this path ignores logged-out users silently, without opening the
	 * login screen, and does not save today's data first.
	 */
	private void onReceivedSyncRequest() {
		if (LoginConfig.getUserId() == null) {
			return;
		}

		if (!Network.isConnected(this)) {
			showNetworkToast();
			return;
		}

		new SyncTask().execute();
	}
	
	protected void unregisterBleStateReceiver(){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStateReceiver);
	}

	protected void registerBleStateReceiver() {
		L.c();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltatec.blesports.BROADCAST_CONNECT_STATE");
		filter.addAction("com.jaltatec.blesports.BROADCAST_MASS_DATA_FINISH");
		LocalBroadcastManager.getInstance(this).registerReceiver(bleStateReceiver, filter);
	}
	
	/**
	 * Ends the flicker that started on connection and leaves a steady, visible icon.
	 */
	protected void onMassDataFinished(){
		bluetoothIv.clearAnimation();
		bluetoothIv.setVisibility(View.VISIBLE);
		setIsBluetoothAnimating(false);
	};
	
	/**
	 * Handles a scan-result intent. It ignores scans during unbinding and device names Constants
	 * rejects. In firmware-upgrade mode it looks for the upgrade service; otherwise it looks for
	 * the UDS service.
	 */
	protected void onDeviceFound(Intent intent){
		if(BleSportsApplication.getInstance().isUnbinding()){
			return;
		}
		
		String deviceName = intent.getStringExtra("com.jaltatec.libraray.deviceName");
		String deviceMac = intent.getStringExtra("com.jaltatec.libraray.deviceMac");
		byte[] scanRecord = intent.getByteArrayExtra("com.jaltatec.libraray.scanRecord");
		
		if(L.isDebug){
			L.d("received broadcast of device found, device name=%s", deviceName);
		}
		
		if(Constants.isIllegalDevice(deviceName)){
			if(L.isDebug){
				L.w("It's %s device , our app should not connect to it", deviceName);
			}
			
			return;
		}
		
		if(BleSportsApplication.getInstance().isEnteredDFU()){
			if(L.isDebug){
				L.i("app is in DFU(device firmware upgrade) mode");
			}

			// Only a device advertising this service UUID counts as the upgrade target; the scan
			// stops once it is announced.
			if(BleUtil.decodeDeviceAdvData(scanRecord, java.util.UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123"))){
				sendDfuFoundBroadcast(deviceMac);
				
				//stop current scan task
				BleScanner.getInstance(this, false).stopScan();
			}	

		}else{
			if(L.isDebug){
				L.i("app is in normal(not DFU) mode");
			}
			
			if(!BleUtil.decodeDeviceAdvData(scanRecord, NordicBleUUID.UDS_SERVICE_UUID)){
				return;
			}

			L.d("app was bonded to device name=%s, address=%s", SettingConfig.getPairedDeviceName(), SettingConfig.getPairedDeviceAddress());
			
			// With no bond, the first device advertising the service is taken. With a bond, only
			// an exact MAC string match is accepted; String.equals is case-sensitive, so both
			// addresses must use the same letter case.
			if(!SettingConfig.isBondDevice() || SettingConfig.getPairedDeviceAddress().equals(deviceMac)){
				// stop scanning once the device to connect is found
				BleScanner.getInstance(this, false).stopScan();

				startAndBindBleService(deviceMac, deviceName);
				
				if(L.isDebug){
					L.i("start service and connect to devcie %s", deviceName);
				}

			}else{
				if(L.isDebug){
					L.w("device name=%s, address=%s is not the bonded device, should not connect to it",
						deviceName, deviceMac);
				}
			}
			
		}// if(BleSportsApplication.getInstance().isEnteredDFU())
	}

	/**
	 * Turns the MAC into a BluetoothDevice and hands it to the upgrade flow by local broadcast.
	 */
	private void sendDfuFoundBroadcast(String deviceMac) {
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
		BluetoothDevice mDfuDevice = bluetoothAdapter.getRemoteDevice(deviceMac);
		Intent intent = new Intent("com.jaltatec.blesports.BROADCAST_DFU_FOUND");
		intent.putExtra("com.jaltatec.blesports.EXTRA_DFU_DEVICE", mDfuDevice);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	/**
	 * Starts the service before binding because the bind flag is 0, which does not create a
	 * service; the service then keeps running after this screen unbinds.
	 */
	protected void startAndBindBleService(String deviceMac, String deviceName){
		Intent intent = new Intent(this, BleSportsService.class);
		intent.putExtra("com.jaltatec.libraray.deviceMac", deviceMac);
		startService(intent);
		bindService(intent, mServiceConnection, 0);

		BleSportsApplication.getInstance().setDeviceName(deviceName);
	}
	
	/**
	 * Only attaches to a service that is already running, since flag 0 does not start one.
	 */
	protected void bindService() {
		Intent serviceIntent = new Intent(this, BleSportsService.class);
		bindService(serviceIntent, mServiceConnection, 0);
	}
	
	/**
	 * On disconnect it unbinds, ignoring the exception Android throws when nothing is bound.
	 * Unless the app is exiting or unbinding, after 1000 ms it scans or reconnects, but only if
	 * Bluetooth is still enabled then.
	 */
	protected void onConnectStateChanged(boolean isConnected, boolean isExitingApp){
		if(!isConnected){
			try {
				unbindService(mServiceConnection);
			} catch (Exception e) {
			}
			
			if(isExitingApp){
				return;
			}else if(BleSportsApplication.getInstance().isUnbinding()){
				return;
			}
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// is current bluetooth enabled ? if yes, scan or
					// re-connect
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
					if (bluetoothAdapter.isEnabled()) {
						BleScanner.getInstance(TitleBarActivity.this, false).scanOrConnect();
					}
				}
			}, 1000);
			
		}
	}
	
	/**
	 * A connection starts the flicker, which runs until onMassDataFinished; a disconnection hides
	 * the icon and clears the shared flag.
	 */
	protected void onConnectStateChanged(boolean isConnected){
		if(isConnected){
			startBluetoothAnimation();
		}else{
			bluetoothIv.setVisibility(View.INVISIBLE);
			bluetoothIv.clearAnimation();
			setIsBluetoothAnimating(false);
		}
	}

	private void startBluetoothAnimation(){
		bluetoothIv.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.flick);
		bluetoothIv.startAnimation(animation);
		setIsBluetoothAnimating(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	protected void onSwipeDown(){
		
	}
	
	protected void onSwipeUp(){
		
	}
	
	/**
	 * Lets subclasses tell the user a swipe reached the first record.
	 */
	protected void showIsEarliestToast() {
		Toast.makeText(this, R.string.popup_msg_is_earlist, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Lets subclasses tell the user a swipe reached the newest record.
	 */
	protected void showIsLatestToast() {
		Toast.makeText(this, R.string.popup_msg_is_latest, Toast.LENGTH_SHORT).show();
	}

}
