/*
 * Map screen for points of interest: it shows stored POIs one at a time or all together, lets the
 * user add a POI by tapping the map, edit or delete one through a marker's popup, and push the
 * shown POI to the connected BLE device. onMapFragmentLoaded picks the view, and the show methods
 * draw through mapAdapter cast to IPoiMapAdapter, which clears, adds markers and zooms to fit. Two
 * fields carry the shared state: poiEntityFromDB is the POI shown in single mode (null in show-all
 * mode), and poiEntity is the POI opened in the popup for editing. showPopup sets isModifyPoi, and
 * that flag decides whether a save updates poiEntity or inserts a new record. Map-click points are
 * in the map's own coordinates and are converted back to GPS before storing, as PoiBiz keeps raw
 * GPS.
 */
package com.jaltatec.blesports.gps.poi;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.gps.AMapActivity;
import com.jaltatec.blesports.gps.CachedDeviceInfo;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * Poi 中经纬度一律存储为gps原始经纬度
 */
public class PoiActivity extends AMapActivity {

	/**
	 * Preference key returned by getMapTypeKey, so this screen remembers its map type apart from
	 * other map screens.
	 */
	private static final String KEY_POI_MAP_TYPE = "poiMapType";
	/**
	 * The icon picker returns "extra_position", which setPopupIcon uses as an index into both
	 * iconNames and the icon resource array.
	 */
	public final static int REQ_CODE_ICON = 22;

	/**
	 * Applied to the popup name field through an InputFilter.LengthFilter, so typing stops at 32
	 * characters.
	 */
	private static final int MAX_NAME_LENGTH = 32;

	/**
	 * PoiListActivity answers this request with "extra_start", the start time of the chosen POI.
	 */
	private static final int REQ_POI_LIST = 63;

	/**
	 * Set only by showPopup when a marker is opened for editing. savePoi and doDeletePoi act on
	 * this object.
	 */
	private PoiEntity poiEntity;

	/**
	 * 当前地图上的poi数据
	 */
	private PoiEntity poiEntityFromDB;

	private ImageView popupIconImageIv;
	private TextView popupIconNameTv;
	private EditText popupNameEt;
	/**
	 * Start time of the newest POI, set by showLatestPoi. showPoi compares against it to hide the
	 * "latest" button when the newest POI is already shown.
	 */
	private String latestStartTime;
	private String[] iconNames;

	private Button toggleAllSingleBtn;
	private Button syncBtn;
	/**
	 * Last icon index passed to setPopupIcon. It is written into the entity on save.
	 */
	private int poiIconIndex;
	/**
	 * 点击了弹出窗口的修改
	 */
	private boolean isModifyPoi;

	/**
	 * 是否正处于显示所有poi的状态
	 */
	private boolean isShowAll;
	/**
	 * Map-coordinate point where the popup opened. Only the add path of savePoi reads it,
	 * converting it to GPS.
	 */
	private LatLng poiPoint;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);
		setContentView(R.layout.poi);

		initMapFragment();

		findView();
		
		initCalendarBar();
		initIconArray();
	}

	/**
	 * On first load isShowAll is false and poiEntityFromDB is null, so the latest POI is shown. A
	 * later load restores whichever view was active.
	 */
	@Override
	public void onMapFragmentLoaded() {
		L.c();
		if (isShowAll) {
			showAllPoi();
		} else {
			if (poiEntityFromDB == null) {
				showLatestPoi();
			} else {
				showPoi(poiEntityFromDB);
			}
		}
	}

	private void initIconArray() {
		iconNames = getResources().getStringArray(R.array.poi_icons_name);
	}

	private void findView() {
		toggleAllSingleBtn = (Button) findViewById(R.id.toggle_all_single);
		syncBtn = (Button) findViewById(R.id.btn_sync);
	}

	private void setMyLocation() {
		mapAdapter.setMyLocation();
	}

	/**
	 * 显示所有poi
	 */
	private void showAllPoi() {
		// Clearing this makes swipes do nothing and keeps the sync check false while all POIs are
		// shown.
		poiEntityFromDB = null;

		syncBtn.setVisibility(View.INVISIBLE);
		calendarBtn.setText(R.string.all);

		List<PoiEntity> poiList = PoiBiz.getInstance().getAllPoiData();
		// With no POIs the map is left as is and only moved to the user's location.
		if (poiList == null || poiList.size() == 0) {
			todayBtn.setVisibility(View.INVISIBLE);
			setMyLocation();
			return;
		}

		mapAdapter.clearMap();

		todayBtn.setVisibility(View.VISIBLE);
		// Each undeleted POI becomes a marker, then the zoom is set to fit all of them.
		for (int i = 0; poiList != null && i < poiList.size(); i++) {
			((IPoiMapAdapter) mapAdapter).addPoiMark(poiList.get(i));
		}
		((IPoiMapAdapter) mapAdapter).adjustMapToFitMarks();

	}

	/**
	 * Handles the POI list result by looking the POI up by its start time. An unknown start time
	 * ends in showPoi(null), which moves to the user's location.
	 */
	private void showPoi(Intent intent) {
		String startTime = intent.getStringExtra("extra_start");

		if (L.isDebug) {
			L.d("showPoi: startTime=" + startTime);
		}
		PoiEntity entity = PoiBiz.getInstance()
				.getPoiDataByStartTime(startTime);
		showPoi(entity);

		if (!isShowAll) {
			toggleAllSingleBtn.setText(R.string.show_all);
		}
	}

	/**
	 * Shows one POI alone and switches to single mode. A null entity only recenters on the user,
	 * leaving the previous view and mode as they were.
	 */
	private void showPoi(PoiEntity entity) {
		if (entity == null) {
			/**
			 * 查询不到时，跳到用户当前位置
			 */
			setMyLocation();
			return;
		}

		mapAdapter.clearMap();

		poiEntityFromDB = entity;
		calendarBtn.setText(entity.getName());

		// If showLatestPoi never found a POI, latestStartTime is null, equals returns false, and
		// the "latest" button stays visible.
		if (poiEntityFromDB.getStart().equals(latestStartTime)) {
			todayBtn.setVisibility(View.INVISIBLE);
		} else {
			todayBtn.setText(R.string.latest);
			todayBtn.setVisibility(View.VISIBLE);
		}

		isShowAll = false;
		toggleAllSingleBtn.setText(R.string.show_all);

		((IPoiMapAdapter) mapAdapter).addPoiMark(entity);
		((IPoiMapAdapter) mapAdapter).adjustMapToFitMarks();

		updateSyncBtnState();
	}

	private void showLatestPoi() {
		PoiEntity entity = PoiBiz.getInstance().getLatestPoi();
		if (entity == null) {
			// 當不存在記錄時，跳到使用者地理位置
			setMyLocation();
			return;
		}
		latestStartTime = entity.getStart();
		showPoi(entity);
	}

	private void initCalendarBar() {
		todayBtn.setText(R.string.latest);
		calendarBtn.setText(R.string.all);
	}

	/**
	 * 点击地图，显示一个添加窗口
	 */
	@Override
	public void onMapClick(LatLng point) {
		showPopup(point, null);
	}

	/**
	 * Any popup already open is hidden first, so only one exists. The view fields are looked up
	 * again because a new popup view is inflated each time.
	 */
	private void showPopup(LatLng point, PoiEntity entity) {
		isModifyPoi = entity != null;
		poiPoint = point;

		mapAdapter.hidePopupOnMap();

		View popup = mapAdapter.showPopupOnMap(R.layout.poi_popup, point);
		popupIconImageIv = (ImageView) popup.findViewById(R.id.icons_image);
		popupIconNameTv = (TextView) popup.findViewById(R.id.icons_name);

		popupNameEt = (EditText) popup.findViewById(R.id.poi_name);
		// The current date-time is the hint, and doSavePoi uses it as the name when the field is
		// left blank.
		popupNameEt.setHint(DateUtil.getCurrentDateTimeString());

		InputFilter maxLengthFilter = new InputFilter.LengthFilter(MAX_NAME_LENGTH);
		popupNameEt.setFilters(new InputFilter[] { maxLengthFilter });

		if (isModifyPoi) {
			// 修改poi
			TextView deleteBtn = (TextView) popup.findViewById(R.id.btn_delete);
			deleteBtn.setVisibility(View.VISIBLE);

			poiEntity = entity;
			if (poiEntity != null) {
				setPopupIcon(poiEntity.getIcon());
				popupNameEt.setText(poiEntity.getName());
			} else {
				L.w(" modify poi,but point not found: ("
						+ point.latitude + "," + point.longitude + ")");
			}
		} else {
			// 添加poi
			setPopupIcon(0);
		}
	}

	/**
	 * 从弹出窗口中所有startActivityForResult()回来的调用
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQ_CODE_ICON:
			// 获取选中的图标
			int iconIndex = data.getIntExtra(
					"extra_position", 0);
			setPopupIcon(iconIndex);
			break;

		case REQ_POI_LIST:
			showPoi(data);
			break;
		default:
			break;
		}
	}

	/**
	 * iconIndex must be valid in both the name array and the drawable id array, or the array
	 * access throws.
	 */
	private void setPopupIcon(int iconIndex) {
		this.poiIconIndex = iconIndex;
		popupIconImageIv.setImageResource(PoiBiz.getInstance().getPoiIconResId(PoiActivity.this,
				iconIndex));
		popupIconNameTv.setText(iconNames[iconIndex]);
	}

	/**
	 * Routes clicks by view id. Ids not listed are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_cancel:
			doCancel();
			break;
		case R.id.toggle_map_type:
			toggleMapType(view);
			break;
		case R.id.btn_sync:
			doSync();
			break;
		case R.id.layout_icon:
			doSelectIcon();
			break;
		case R.id.btn_save:
			doSavePoi();
			break;
		case R.id.btn_delete:
			doDeletePoi();
			break;
		}
	}

	/**
	 * Soft-deletes the popup's POI, then moves to the newest remaining POI, or to the user's
	 * location if none is left.
	 */
	private void doDeletePoi() {
		PoiBiz.getInstance().delete(poiEntity);
		
		// 定位到最新一个点之前先隐藏弹出窗口
		mapAdapter.hidePopupOnMap();
		
		showLatestPoi();
	}

	private void doSelectIcon() {
		Intent intent = new Intent(this, IconListActivity.class);
		startActivityForResult(intent, REQ_CODE_ICON);
	}

	private void doCancel() {
		mapAdapter.hidePopupOnMap();
	}

	private void doSavePoi() {
		String title = popupNameEt.getText().toString();
		// A whitespace-only name such as "   " is replaced by the timestamp hint.
		if (title.trim().equals("")) {
			// 使用默认值
			title = popupNameEt.getHint().toString();
		}

		if (L.isDebug) {
			L.d("doSavePoi: isModifyPoi=" + isModifyPoi);
		}

		// savePoi returns null when the name is taken. The popup is hidden either way, but the map
		// view changes only on success.
		PoiEntity entity = savePoi(title);

		mapAdapter.hidePopupOnMap();

		if (entity != null) {
			showPoi(entity);
		}
	}

	/**
	 * 点击地图上的poi标点
	 */
	@Override
	public void onMarkerClick(Object relatedObject) {
		// The marker's related object is the PoiEntity itself. The popup is anchored at its stored
		// lat/lon.
		PoiEntity poi = (PoiEntity) relatedObject;
		showPopup(new LatLng(poi.getLat(), poi.getLon()), poi);
	}

	/**
	 * 保存poi
	 */
	private PoiEntity savePoi(String title) {
		PoiEntity entity;

		// The duplicate check is skipped when editing without changing the name, so a POI is not
		// blocked by its own record. Example: editing "Home" and keeping "Home" gives false here,
		// while renaming it to another existing name gives true.
		boolean isPoiNameExist = !(isModifyPoi && title.equals(poiEntity.getName()))
				&& PoiBiz.getInstance().isPoiNameExist(title);

		if (isPoiNameExist) {
			// 名称已存在
			T.showShort(this, R.string.toast_poi_name_exist);
			entity = null;
		} else if (isModifyPoi) {
			entity = poiEntity;
			entity.setName(title);
			entity.setIcon(poiIconIndex);
			// Marks the record as changed, matching what PoiBiz sets on every write.
			entity.setSync_status(1);
			PoiBiz.getInstance().updatePoiData(entity);

		} else {
			// 添加
			entity = new PoiEntity();
			entity.setName(title);
			// Start time serves as the lookup key in PoiBiz (queryForEq "start"), so each new POI
			// gets the current time.
			entity.setStart(DateUtil.getCurrentCompatDateTimeString());
			entity.setIcon(poiIconIndex);
			entity.setAti(0);
			// db時，poi存儲為gps經緯度
			if (mapType.isBaiduMap()) {
				LatLng gpsPoint = MapUtil.bd09llToGps(poiPoint);
				entity.setLat(gpsPoint.latitude);
				entity.setLon(gpsPoint.longitude);
			} else {
				GeoPoint gpsPoint = MapUtil.gcj02ToGps(new GeoPoint(poiPoint.latitude,
						poiPoint.longitude));
				entity.setLat(gpsPoint.getLatitude());
				entity.setLon(gpsPoint.getLongitude());
			}

			// savePoiData updates an existing record with the same start time instead of inserting
			// a second one.
			entity = PoiBiz.getInstance().savePoiData(entity);
		}
		return entity;
	}

	/**
	 * 如設備已連接，則保存poi到設備
	 * 
	 * @param entity
	 */
	private void savePoi2DeviceIfConnected(PoiEntity entity) {
		if (!BleSportsApplication.getInstance().isBleConnected()) {
			return;
		}

		CachedDeviceInfo cachedDeviceInfo = BleSportsApplication
				.getInstance().getCachedDeviceInfo();
		// Refuses only when the device is at POI_MAX_SIZE and this POI's start time is not already
		// on it, so a POI already on the device can still be rewritten.
		if (cachedDeviceInfo.getPoiSize() >= CachedDeviceInfo.POI_MAX_SIZE
				&& !cachedDeviceInfo.isPoiStartTimeExist(entity.getStart())) {
			// 当前设备已经达到同步的poi最大值，而且该poi为新加入的
			// 则不能继续加入
			T.showShort(this, R.string.toast_reach_device_poi_max_count);
			return;
		}

		savePoi2Device(entity);
	}

	private void savePoi2Device(PoiEntity entity) {
		BlePoiOperation.getInstance().writePoi2Device(entity);
	}

	/**
	 * 分享
	 */
	@Override
	protected void onShareBtnClicked() {
		L.c();
		
		mapAdapter.share();
	}
	
	/**
	 * Flips between the newest single POI and all POIs. The button label names the mode the next
	 * tap switches to.
	 */
	public void toggleAllSingle(View view) {
		if (isShowAll) {
			showLatestPoi();
			toggleAllSingleBtn.setText(R.string.show_all);
			isShowAll = false;
		} else {
			showAllPoi();
			toggleAllSingleBtn.setText(R.string.show_single);
			isShowAll = true;
		}
	}

	@Override
	protected void swipeToPreviousRecord() {
		// Acts only in single mode. poiEntityFromDB is null while all POIs are shown or before any
		// POI has been found.
		if (poiEntityFromDB != null) {
			PoiEntity entity = PoiBiz.getInstance().getPreviousPoiData(
					poiEntityFromDB.getStart());
			if (entity == null) {
				showIsEarliestToast();
			} else {
				showPoi(entity);
			}
		}
	}

	@Override
	protected void swipeToNextRecord() {
		if (poiEntityFromDB != null) {
			PoiEntity entity = PoiBiz.getInstance().getNextPoiData(
					poiEntityFromDB.getStart());
			if (entity == null) {
				showIsLatestToast();
			} else {
				showPoi(entity);
			}
		}
	}

	@Override
	protected void onCalendarBtnClicked() {
		Intent intent = new Intent(this, PoiListActivity.class);
		startActivityForResult(intent, REQ_POI_LIST);
	}

	@Override
	protected void onTodayBtnClicked() {
		showLatestPoi();
	}

	@Override
	protected void onConnectStateChanged(boolean isConnected) {
		super.onConnectStateChanged(isConnected);
		updateSyncBtnState();
	}

	private void updateSyncBtnState() {
		if (isNeedSync2Device()) {
			syncBtn.setVisibility(View.VISIBLE);
		} else {
			syncBtn.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * True only when BLE is connected, a single POI is shown, and the cached device info reports
	 * that POI as differing from the device copy.
	 */
	private boolean isNeedSync2Device() {
		return BleSportsApplication.getInstance().isBleConnected()
				&& poiEntityFromDB != null
				&& BleSportsApplication.getInstance()
						.getCachedDeviceInfo().isPoiChanged(poiEntityFromDB);
	}

	private void doSync() {
		if (poiEntityFromDB != null) {
			savePoi2DeviceIfConnected(poiEntityFromDB);
			// Re-evaluated so the button hides once the cached device info no longer reports a
			// change.
			updateSyncBtnState();
		}
	}

	@Override
	protected void onMassDataFinished() {
		super.onMassDataFinished();
	}

	@Override
	protected String getMapTypeKey() {
		return KEY_POI_MAP_TYPE;
	}

	@Override
	protected Fragment getBaiduMapFragment(IMapAdapter.EMapType mapType) {
		return PoiBaiduMapFragment.newInstance(mapType);
	}

	@Override
	protected Fragment getGoogleMapFragment(IMapAdapter.EMapType mapType) {
		return PoiGoogleMapFragment.newInstance(mapType);
	}

	@Override
	protected int getMapFragmentContainerResId() {
		return R.id.fragment_poi_map_container;
	}

}
