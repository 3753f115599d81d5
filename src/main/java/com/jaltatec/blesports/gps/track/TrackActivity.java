/*
 * Shows one recorded sports track at a time as a map, a statistics grid and an optional heart-rate
 * chart, and lets the user step through older and newer tracks, choose a single lap, rename,
 * delete or send a track to a connected device. Once the superclass reports the map fragment
 * loaded, showLatestTrack or showTrack fan out to the map, option bar, grid, calendar button and
 * sync button refreshers. currentTrackEntity and currentDateTime hold the shown track and anchor
 * next and previous lookups. The three grid fragments are added in onCreate so that
 * refreshGridView can later show one and hide the rest.
 */
package com.jaltatec.blesports.gps.track;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.LapEntity;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.db.TriathlonEntity;
import com.jaltatec.blesports.gps.AMapActivity;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class TrackActivity extends AMapActivity {
	private static final String KEY_TRACK_MAP_TYPE = "trackMapType";

	/**
	 * Request codes let onActivityResult tell an options result from a track-list result.
	 */
	private static final int REQUEST_OPTIONS = 55;
	private static final int REQUEST_CALENDAR = 56;

	/**
	 * Applied as an InputFilter.LengthFilter on the rename field, so longer names cannot be typed.
	 */
	private static final int MAX_NAME_LENGTH = 32;
	/**
	 * Carries the option key for selectedType to OptionsActivity.
	 */
	public static final String EXTRA_OPTION_KEY = "extra_option_key";

	/**
	 * Start time of the newest track, set only when showLatestTrack finds one; refreshCalendarBtn
	 * compares it with currentDateTime to decide whether the latest button shows.
	 */
	private String latestDateTime;
	/**
	 * Start time of the shown track; getNextGpsData and getPreviousGpsData search relative to it.
	 */
	private String currentDateTime;
	
	/**
	 * Stays null when no track exists; refreshGridView and showTrack both overwrite it with any
	 * non-null track they get.
	 */
	private TrackEntity currentTrackEntity;
	private LinearLayout mapLayout;
	private boolean isFullScreen;

	private ImageView fullScreenIv;
	
	private Button chartBtn;
	/**
	 * While true, navigation redraws the chart at once; otherwise redrawing waits until
	 * toggleChartMap shows the chart.
	 */
	private boolean isShowingChart;
	private Button mapTypeBtn;
	
	private View chartView;
	private TrackGridFragment trackFragment;
	private TriathlonGridFragment triathlonFragment;
	private LapGridFragment lapFragment;
	/**
	 * Parsed from the shown track's type in showTrack and used only to pick the options key.
	 */
	private int selectedType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		L.c();
		super.onCreate(savedInstanceState);
		CrashHandler.getInstance().init(this);
		setContentView(R.layout.track);
		// Grid fragments are attached before the map, so they already exist when
		// onMapFragmentLoaded leads to refreshGridView.
		initGridFragment();
		initMapFragment();
		TrackConfig.checkOption();
		// The views bound here are used by showTrack and showLatestTrack, which run from
		// onMapFragmentLoaded.
		findView();
	}

	
	@Override
	protected String getMapTypeKey() {
		return KEY_TRACK_MAP_TYPE;
	}

	@Override
	protected Fragment getBaiduMapFragment(IMapAdapter.EMapType mapType) {
		return TrackBaiduMapFragment.newInstance(mapType);
	}

	@Override
	protected Fragment getGoogleMapFragment(IMapAdapter.EMapType mapType) {
		return TrackGoogleMapFragment.newInstance(mapType);
	}

	@Override
	protected int getMapFragmentContainerResId() {
		return R.id.fragment_track_map_container;
	}
	
	@Override
	public void onMapFragmentLoaded() {
		// The first load shows the newest stored track; a later load redraws the track already
		// selected instead of jumping back.
		if (currentTrackEntity == null) {
			showLatestTrack();
		} else {
			showTrack(currentTrackEntity);
		}
	}
	

	/**
	 * All three fragments share one container; every refreshGridView or showLatestTrack
	 * transaction leaves at most one of them visible.
	 */
	private void initGridFragment() {
		trackFragment = TrackGridFragment.newInstance(onTouchListener);
		triathlonFragment = TriathlonGridFragment.newInstance(onTouchListener);
		lapFragment = LapGridFragment.newInstance(onTouchListener);
		getFragmentManager().beginTransaction()
		.add(R.id.fragment_track_grid_container, trackFragment)
		.add(R.id.fragment_track_grid_container, triathlonFragment)
		.add(R.id.fragment_track_grid_container, lapFragment)
		.commit();
	}
	
	@Override
	public void onResume() {
		// The receiver is registered only between onResume and onPause, so parameter changes made
		// while the screen is hidden are not applied until it next shows a track.
		registerParameterReceiver();
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterParameterReceiver();
		super.onPause();
	}

	@Override
	protected void swipeToPreviousRecord() {
		doPrevious();
	}

	@Override
	protected void swipeToNextRecord() {
	    doNext();
	}

	private final BroadcastReceiver parameterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (L.isDebug) {
				L.d("onReceive,action=" + action);
			}
			// All three actions are handled the same way: the grid is rebuilt for the shown track.
			if ("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED".equals(action)
					|| "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE1_CHANGED".equals(action)
					|| "com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED".equals(action)) {
				handleParameterChanged();
			}
		}
	};

	private void handleParameterChanged() {
		refreshGridView(currentTrackEntity);
	}

	private void insertDebugData() {
		TriathlonBiz.getInstance().insertDebugData();
	}

	private void findView() {
		fullScreenIv = (ImageView) findViewById(R.id.full_screen);
		mapLayout = (LinearLayout) findViewById(R.id.map);
		mapTypeBtn = (Button) findViewById(R.id.toggle_map_type);
		targetTv = (TextView) findViewById(R.id.tv_target_value);
		syncBtn = (Button) findViewById(R.id.btn_sync);

		chartView = findViewById(R.id.bpmChartView);
		chartBtn = (Button) findViewById(R.id.btn_bpm);
		bpmChart = new BpmChart(this, (ViewGroup) findViewById(R.id.layout_chart));
		
		modeIv = (ImageView) findViewById(R.id.iv_mode);
		lapSpinner = (Spinner) findViewById(R.id.spinner_lap);
		allTv = (TextView) findViewById(R.id.tv_all);

	}

	/**
	 * A null result means no newer track exists, so only a toast is shown and the screen is left
	 * as it was.
	 */
	public void doNext() {
		TrackEntity track = TrackBiz.getInstance().getNextGpsData(
				currentDateTime);
		if (track == null) {
			showIsLatestToast();
		} else {
			showTrack(track);
			// showTrack has just reset isBpmChartDrawed, so when the chart is hidden the redraw is
			// deferred to toggleChartMap.
			if (isShowingChart) {
				updateBpmChart(track);
			}
		}
	}

	public void doPrevious() {
		TrackEntity track = TrackBiz.getInstance().getPreviousGpsData(
				currentDateTime);
		if (track == null) {
			showIsEarliestToast();
		} else {
			showTrack(track);
			if (isShowingChart) {
				updateBpmChart(track);
			}
		}
	}

	/**
	 * tv_all selects spinner position 0, which onLapSelected treats as the whole track rather than
	 * a lap.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toggle_map_type:
			toggleMapType(v);
			break;

		case R.id.btn_sync:
			doSync();
			break;

		case R.id.btn_edit:
			showEditDialog();
			break;

		case R.id.btn_bpm:
			toggleChartMap();
			break;

		case R.id.full_screen:
			doFullScreen();
			break;

		case R.id.btn_options:
			doOptions();
			break;
			
		case R.id.tv_all:
			lapSpinner.setSelection(0);
			break;

		default:
			break;
		}
	}

	/**
	 * Swaps the chart and the map in place; the map type button is hidden with the map because it
	 * only applies there.
	 */
	private void toggleChartMap() {
		if (isShowingChart) {
			chartBtn.setText(R.string.show_chart);
			isShowingChart = false;
			chartView.setVisibility(View.INVISIBLE);
			mapAdapter.setVisibility(View.VISIBLE);
			mapTypeBtn.setVisibility(View.VISIBLE);
		} else {
			chartBtn.setText(R.string.show_map);
			isShowingChart = true;
			// The chart is drawn lazily: only if nothing was drawn since the last showTrack and a
			// track exists.
			if (!isBpmChartDrawed && currentTrackEntity != null) {
				updateBpmChart(currentTrackEntity);
			}
			chartView.setVisibility(View.VISIBLE);
			mapAdapter.setVisibility(View.INVISIBLE);
			mapTypeBtn.setVisibility(View.INVISIBLE);
		}
		// Rebuilt on every toggle, with the same track, so the grid matches the newly visible
		// view.
		refreshGridView(currentTrackEntity);
	}
	
	/**
	 * Cleared by showTrack and set by updateBpmChart, marking whether the chart matches the shown
	 * track.
	 */
	private boolean isBpmChartDrawed;
	private BpmChart bpmChart;
	private void updateBpmChart(TrackEntity currentTrack) {
		// keys: 0 = swim, 1 = cycle, 2 = run
		SparseArray<TrackEntity> trackArray = new SparseArray<TrackEntity>(3);
		// A triathlon is split into its three legs; any other track fills slot 0 and leaves the
		// cycle and run slots null.
		if (TrackBiz.isTriathlon(currentTrack.getMode())) {
			TriathlonBiz.Triathlon tri = TriathlonBiz.getInstance().findByTrack(currentTrack);
			trackArray.put(0, tri.getSwim());
			trackArray.put(1, tri.getCycle());
			trackArray.put(2, tri.getRun());
		} else {
			trackArray.put(0, currentTrack);
			trackArray.put(1, null);
			trackArray.put(2, null);
		}
		bpmChart.update(trackArray);
		isBpmChartDrawed = true;
	}

	/************************ option 项 ***************************/
	private ImageView modeIv;
	private Spinner lapSpinner;
	private TextView allTv;
	private TextView targetTv;

	private Button syncBtn;

	private void doOptions() {
		Intent intent = new Intent(this, OptionsActivity.class);
		// The options screen is opened for the option set of the shown track's type.
		intent.putExtra(EXTRA_OPTION_KEY, TrackConfig.getOptionKey(selectedType));
		startActivityForResult(intent, REQUEST_OPTIONS);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the calendar list and the options are acted on.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_OPTIONS:
				refreshGridView(currentTrackEntity);
				break;

			case REQUEST_CALENDAR:
				doListItemSelected(data);
				break;
			}
		}
	}

	/**
	 * A null track changes nothing, leaving whichever grid was visible before.
	 */
	private void refreshGridView(TrackEntity track) {
		if (track != null) {
			currentTrackEntity = track;
			// Triathlon mode is checked first, so a triathlon track uses the triathlon grid even
			// if its type also has lap data.
			if (TrackBiz.isTriathlon(track.getMode())) {
				TriathlonBiz.Triathlon tri = TriathlonBiz.getInstance().findByTrack(track);
				triathlonFragment.update(tri.getSwim(), tri.getCycle(), tri.getRun());
				getFragmentManager().beginTransaction()
				.show(triathlonFragment)
				.hide(trackFragment)
				.hide(lapFragment)
				.commit();
			} else if (TrackBiz.hasLapData(track.getType())) {
				lapFragment.update(track);
				getFragmentManager().beginTransaction()
				.show(lapFragment)
				.hide(triathlonFragment)
				.hide(trackFragment)
				.commit();
			} else {
				trackFragment.update(track);
				getFragmentManager().beginTransaction()
				.show(trackFragment)
				.hide(triathlonFragment)
				.hide(lapFragment)
				.commit();
			}
		}
	}

	private void refreshCalendarBtn(TrackEntity track) {
		if (track != null) {

			// With a null track the date falls back to latestDateTime, making the latest button
			// hide.
			currentDateTime = track.getStart();

		} else {
			currentDateTime = latestDateTime;
		}

		// When the shown track is the newest one, the latest button is hidden; otherwise it is
		// shown with the latest label.
		if (currentDateTime.equals(latestDateTime)) {
			todayBtn.setVisibility(View.INVISIBLE);
		} else {
			todayBtn.setText(getString(R.string.latest));
			todayBtn.setVisibility(View.VISIBLE);
		}
		todayBtn.setText(getString(R.string.latest));
		// The button shows the track's display name built from its name and start time.
		String name = TrackBiz.getInstance().getTrackName(track.getName(),
				track.getStart());
		calendarBtn.setText(name);

	}

	private void showTrack(TrackEntity track) {

		// The shown track and its type change only for a non-null track, but every refresher below
		// is still called.
		if (track != null) {
			selectedType = TrackBiz.parseType(track.getType());
			currentTrackEntity = track;
		}
		refreshMapView(track);
		refreshOptionView(track);
		refreshGridView(track);
		refreshCalendarBtn(track);
		updateSyncBtnState();
		// Marks the chart as stale so the next toggle or navigation redraws it for this track.
		isBpmChartDrawed = false;
	}
	

	private void refreshOptionView(TrackEntity track) {
		modeIv.setImageResource(TrackBiz.getInstance().getModeIcon(track));
		targetTv.setText(TrackBiz.getInstance().getTarget(track));

		// 根据是否有圈速记录，加载圈速列表
		if (TrackBiz.hasLapData(track.getType())) {
			lapSpinner.setVisibility(View.VISIBLE);
			allTv.setVisibility(View.VISIBLE);
			initLapSpinner();
		} else {
			lapSpinner.setVisibility(View.INVISIBLE);
			allTv.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 装入圈速
	 */
	private void initLapSpinner() {
		// The lap count is read from getCadence_min; the label array gets one extra slot for the
		// all-laps entry, so 3 laps give four labels: all laps, lap 1, lap 2, lap 3.
		int laps = currentTrackEntity.getCadence_min();
		String[] lapLabels = new String[laps + 1];
		lapLabels[0] = getString(R.string.all_laps, laps);
		for (int i = 1; i <= laps; i++) {
			lapLabels[i] = getString(R.string.lap, i);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, lapLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lapSpinner.setAdapter(adapter);

		lapSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				L.d("selected item=%d", position);
				onLapSelected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				L.c();
			}
		});
	}

	/**
	 * Position 0 redraws the whole current track; any other position is a 1-based lap number
	 * looked up by the track's start time.
	 */
	private void onLapSelected(int position) {
		if (L.isDebug) {
			L.d("lap %d selected...", position);
		}
		TrackEntity track = currentTrackEntity;
		if (position != 0) {
			// The lap record replaces the track that is drawn; if no lap is found the method
			// returns and nothing is redrawn.
			LapEntity lapEntity = (LapEntity) (track = LapBiz.getInstance()
					.findLap(currentTrackEntity.getStart(), position));
			if (lapEntity == null) {
				return;
			}

			int startPoint = lapEntity.getStart_point();
			int endPoint = lapEntity.getEnd_point();

			// Type and mode come from the parent track, so the lap grid and the map marks treat
			// the lap like its parent.
			track.setType(currentTrackEntity.getType());
			track.setMode(currentTrackEntity.getMode());

			// Coordinates, altitudes and heart rates are each sliced from index startPoint to
			// endPoint inclusive, stopping early at the array end; start 2 and end 4 over six
			// entries give "e2,e3,e4,", and the trailing comma adds no element when the string is
			// split again.
			String latlngString = currentTrackEntity.getCoordinate_array();
			String[] latlngArray = latlngString.split(",");
			StringBuilder coordinateBuilder = new StringBuilder();
			for (int i = startPoint; i <= endPoint; i++) {
				if (i >= latlngArray.length) {
					break;
				}
				coordinateBuilder.append(latlngArray[i]);
				coordinateBuilder.append(",");
			}
			track.setCoordinate_array(coordinateBuilder.toString());

			String altitudeString = currentTrackEntity.getAltitude_array();
			String[] altitudeArray = altitudeString.split(",");
			StringBuilder altitudeBuilder = new StringBuilder();
			for (int i = startPoint; i <= endPoint; i++) {
				if (i >= altitudeArray.length) {
					break;
				}
				altitudeBuilder.append(altitudeArray[i]);
				altitudeBuilder.append(",");
			}
			track.setAltitude_array(altitudeBuilder.toString());

			String bpmString = currentTrackEntity.getBpm_array();
			String[] bpmArray = bpmString.split(",");
			StringBuilder bpmBuilder = new StringBuilder();
			for (int i = startPoint; i <= endPoint; i++) {
				if (i >= bpmArray.length) {
					break;
				}
				bpmBuilder.append(bpmArray[i]);
				bpmBuilder.append(",");
			}
			track.setBpm_array(bpmBuilder.toString());
		}

		doLapChanged(track);
	}

	/**
	 * currentTrackEntity is left as the full parent, so choosing another lap or all laps always
	 * slices from the complete arrays.
	 */
	private void doLapChanged(TrackEntity lap) {

		lapFragment.update(lap);
		refreshMapView(lap);
		updateBpmChart(lap);
	}

	/**
	 * Query track data according to selected item in {@link TrackListActivity}
	 * and then refresh view.
	 * 
	 * @param data
	 *            carries the start time and type of the selected track
	 */
	private void doListItemSelected(Intent data) {
		// The track-list result carries the start time and type; only the start time is used for
		// the lookup, and the type is only logged.
		String startTime = data.getStringExtra("extra_start_time");
		String type = data.getStringExtra("extra_type");
		if (L.isDebug) {
			L.d("doListItemSelected: startTime=" + startTime + ", type=" + type);
		}
		TrackEntity track = TrackBiz.getInstance().getTrackDataByStartTime(
				startTime);
		showTrack(track);
		// The chart is redrawn only when visible, as in doNext and doPrevious.
		if (isShowingChart) {
			updateBpmChart(track);
		}
	}

	private void showLatestTrack() {
		TrackEntity track = TrackBiz.getInstance().getLatestTrackData();
		// With no stored track the map is cleared and centered on the device location, and all
		// three grid fragments are hidden, because refreshGridView leaves them untouched for null.
		if (track == null) {
			currentTrackEntity = null;
			calendarBtn.setText(R.string.no_data);
			todayBtn.setVisibility(View.INVISIBLE);
			mapAdapter.clearMap();
			mapAdapter.setMyLocation();
			refreshGridView(track);
			getFragmentManager().beginTransaction()
			.hide(trackFragment)
			.hide(triathlonFragment)
			.hide(lapFragment)
			.commit();
			updateSyncBtnState();
		} else {
			// latestDateTime is set before showTrack so that refreshCalendarBtn sees this track as
			// the newest and hides the latest button.
			setLatestDateTime(track);
			showTrack(track);
		}
	}

	private void setLatestDateTime(TrackEntity track) {
		if (track != null) {
			latestDateTime = track.getStart();
		} else {
			// Without a track the current date-time is used as the newest time.
			latestDateTime = DateUtil.getCurrentCompatDateTimeString();
		}
	}

	private void refreshMapView(TrackEntity track) {
		if (L.isDebug) {
			L.d("refreshMapView: entity=" + track);
		}
		// Cleared first so the previous track's marks never remain, even when the new track is
		// null or has no coordinates.
		mapAdapter.clearMap();
		if (track == null) {
			return;
		}

		if (TrackBiz.isTriathlon(track.getMode())) {
			TriathlonBiz.Triathlon tri = TriathlonBiz.getInstance().findByTrack(track);
			TrackEntity swim = tri.getSwim();
			TriathlonEntity cycle = tri.getCycle();
			TriathlonEntity run = tri.getRun();
			// Sum of accepted points across legs; triathlon marks are added only when at least one
			// leg has a drawable point, and legs with no coordinates are passed as null lists.
			int totalCount = 0;

			List<Object> swimList = null;
			List<Object> cycleList = null;
			List<Object> runList = null;
			if (swim.getCoordinate_array() != null
					&& swim.getCoordinate_array().length() > 0) {
				swimList = getTrackPoints(swim);
				totalCount += swimList.size();
			}
			if (cycle != null && cycle.getCoordinate_array() != null
					&& cycle.getCoordinate_array().length() > 0) {
				cycleList = getTrackPoints(cycle);
				totalCount += cycleList.size();
			}
			if (run != null && run.getCoordinate_array() != null
					&& run.getCoordinate_array().length() > 0) {
				runList = getTrackPoints(run);
				totalCount += runList.size();
			}
			if (totalCount == 0) {
				return;
			}

			((ITrackMapAdapter) mapAdapter).addTriathlonMarks(swimList,
					cycleList, runList);
		} else if (track.getCoordinate_array() != null
				&& track.getCoordinate_array().length() > 0) {
			// Non-triathlon tracks with an empty or null coordinate string draw nothing after the
			// clear.
			List<Object> points = getTrackPoints(track);
			((ITrackMapAdapter) mapAdapter).addTrackMarks(points,
					track.getMode());
		}
	}
	
	/**
	 * Each comma-separated entry must be "lat lng" with one space between them, and both parts
	 * must parse as doubles. Accepted points are converted to BD-09 for Baidu maps (LatLng) and to GCJ-02
	 * otherwise (GeoPoint), the types the map fragments draw.
	 */
	private List<Object> getTrackPoints(TrackEntity track) {
		String latlngString = track.getCoordinate_array();
		String[] latLngArray = latlngString.split(",");
		if (L.isDebug) {
			L.d("refreshMapView: latLngArray length=" + latLngArray.length);
		}

		// State carried between points: the last accepted position and whether the point just
		// before was accepted.
		double preValidLat = 0;
		double preValidLng = 0;
		boolean isPreValid = false;

		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < latLngArray.length; i++) {

			String rawString = latLngArray[i];
			String[] latlng = rawString.split(" ");
			// Each entry is split on one space, so "30.1 120.2" gives lat 30.1 and lng 120.2.
			double lat = Double.parseDouble(latlng[0]);
			double lng = Double.parseDouble(latlng[1]);

			// skip points without a usable fix
			if (lat == 0 || lng == 0 || lat == -1 || lng == -1) {
				if (L.isDebug) {
					L.d("refreshMapView: track point is invalid(1), lat=" + lat
							+ ", lng=" + lng);
				}
				isPreValid = false;
				continue;
			}

			// drop points that jump too far from the last accepted one
			if (preValidLat != 0 && preValidLng != 0) {
				// After an accepted point a step over 0.01 degrees is dropped; after a rejected
				// one up to 1 degree is allowed. With last accepted (30.0, 120.0), a point at
				// (30.02, 120.0) is dropped, then (30.5, 120.0) is accepted because 0.5 is within
				// 1.
				if (isPreValid) {
					if (Math.abs(lat - preValidLat) > 0.01
							|| Math.abs(lng - preValidLng) > 0.01) {
						if (L.isDebug) {
							L.d("refreshMapView: track point invalid(2), lat="
									+ lat + ",prelat=" + preValidLat + ", lng="
									+ lng + ", preLng=" + preValidLng);
						}
						isPreValid = false;
						continue;
					}
				} else {
					if (Math.abs(lat - preValidLat) > 1
							|| Math.abs(lng - preValidLng) > 1) {
						if (L.isDebug) {
							L.d("refreshMapView: track point invalid(3), lat="
									+ lat + ",prelat=" + preValidLat + ", lng="
									+ lng + ", preLng=" + preValidLng);
						}
						isPreValid = false;
						continue;
					}
				}
			}

			// Only accepted points move the reference position, so a run of rejected points is
			// compared with the last good one.
			preValidLat = lat;
			preValidLng = lng;
			isPreValid = true;

			Object point = null;
			// Baidu maps receive BD-09 LatLng objects; every other map type receives GCJ-02
			// GeoPoint objects.
			if (mapType.isBaiduMap()) {
				point = MapUtil.gpsToBd09ll(new LatLng(
						lat, lng));
			} else {
				point = MapUtil.gpsToGcj02(new GeoPoint(lat,
						lng));

			}
			list.add(point);
		}
		return list;
	}

	private void doFullScreen() {
		isFullScreen = !isFullScreen;
		// Full screen gives the map the whole parent; otherwise height 0 with weight 1 splits
		// space by weight with its siblings.
		if (isFullScreen) {
			fullScreenIv.setImageResource(R.drawable.arrow_shrink);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			mapLayout.setLayoutParams(params);
		} else {
			fullScreenIv.setImageResource(R.drawable.arrow_expand);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
			mapLayout.setLayoutParams(params);
		}
	}

	@Override
	protected void onTodayBtnClicked() {
		// Returns to the newest track; the chart is redrawn only when visible.
		showLatestTrack();
		if (isShowingChart) {
			updateBpmChart(currentTrackEntity);
		}
	}

	@Override
	protected void onSyncSucceed() {

	}

	@Override
	protected void onCalendarBtnClicked() {
		// The track list reports its selection back through REQUEST_CALENDAR.
		Intent intent = new Intent(this, TrackListActivity.class);
		startActivityForResult(intent, REQUEST_CALENDAR);
	}

	@Override
	protected void onShareBtnClicked() {
		L.c();
		// Sharing is handed to the current map adapter.
		mapAdapter.share();
	}

	private void registerParameterReceiver() {

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE_CHANGED");
		intentFilter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE1_CHANGED");
		intentFilter.addAction("com.jaltatec.blesports.BROADCAST_PARAMETER_PAGE2_CHANGED");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				parameterReceiver, intentFilter);
	}

	private void unregisterParameterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				parameterReceiver);
	}

	/**
	 * 设置 Track 名称
	 * @see #modifyTrack(String)
	 */
	private void showEditDialog() {
		// Without a shown track there is nothing to rename or delete, so no dialog opens.
		if (currentTrackEntity == null) {
			return;
		}
		final EditText trackNameEt = new EditText(this);
		trackNameEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_NAME_LENGTH) });
		String name = currentTrackEntity.getName();
		// An unnamed track is offered its formatted start time as the default name.
		if (name == null) {
			name = DateUtil.toDateTimeString(currentTrackEntity.getStart());
		}
		trackNameEt.setText(name);
		new AlertDialog.Builder(this).setTitle(R.string.track_name)
				.setIcon(android.R.drawable.ic_dialog_info).setView(trackNameEt)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = trackNameEt.getEditableText().toString();
						modifyTrack(name);
					}
				}).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTrack();
					}
				}).setNegativeButton(R.string.popup_cancel, null).show();
	}

	/**
	 * After deletion the newest remaining track is shown; if none remains currentTrackEntity is
	 * null and the chart is left alone.
	 */
	private void deleteTrack() {
		TrackBiz.getInstance().deleteTrack(currentTrackEntity);
		showLatestTrack();
		if (isShowingChart && currentTrackEntity != null) {
			updateBpmChart(currentTrackEntity);
		}

	}

	/**
	 * Save track after {@link TrackActivity#showEditDialog()}
	 * @param name new track name
	 */
	private void modifyTrack(String name) {
		// A name already in use is rejected with a toast and nothing is saved or changed on
		// screen.
		if (TrackBiz.getInstance().isTrackNameExist(name)) {
			com.jaltatec.library.utils.zhy.T.showShort(this, R.string.toast_track_name_exist);
		} else {
			calendarBtn.setText(name);
			currentTrackEntity.setName(name);
			// The track is stored with sync status 1 and the sync button is re-evaluated for the
			// new name.
			currentTrackEntity.setSync_status(1);
			TrackBiz.getInstance().updateTrack(currentTrackEntity);
			updateSyncBtnState();
		}
	}

	@Override
	protected void onConnectStateChanged(boolean isConnected) {
		super.onConnectStateChanged(isConnected);
		// Connecting or disconnecting changes whether a sync is possible, so the button is
		// re-evaluated.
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
	 * A sync is offered only when a device is connected, a track is shown, and the cached device
	 * info reports that track as changed by start time and name.
	 */
	private boolean isNeedSync2Device() {
		return BleSportsApplication.getInstance().isBleConnected()
				&& currentTrackEntity != null
				&& BleSportsApplication
						.getInstance()
						.getCachedDeviceInfo()
						.isTrackChanged(currentTrackEntity.getStart(),
								currentTrackEntity.getName());
	}

	private void doSync() {
		String version = SettingConfig.getFirmwareVersion();
		// Versions are compared as strings, character by character: "3.10" passes against "3.05"
		// and "2.9" fails; a missing version counts as too old.
		if (version == null || version.compareTo("3.05") < 0) {
			com.jaltatec.library.utils.zhy.T.showShort(this, R.string.toast_need_firmware_305);
		} else {
			if (currentTrackEntity != null) {
				saveTrack2DeviceIfConnected(currentTrackEntity);
				// Re-evaluated after writing so the button reflects the device state.
				updateSyncBtnState();
			}
		}
	}

	private void saveTrack2DeviceIfConnected(TrackEntity track) {
		// Writing to the device happens only while a BLE connection exists; otherwise the call
		// does nothing.
		if (BleSportsApplication.getInstance().isBleConnected()) {
			saveTrack2Device(track);
		}
	}

	private void saveTrack2Device(TrackEntity track) {
		BleTrackOperation.getInstance().writeTrack2Device(track);
	}

	@Override
	protected void onMassDataFinished() {
		super.onMassDataFinished();
	}

	@Override
	protected void onSwipeDown() {
		L.c();
		// Swipes step through laps only while the lap grid is visible; moving down stops at
		// position 0, the all-laps entry.
		if (lapFragment.isVisible()) {
			int position = lapSpinner.getSelectedItemPosition();
			if (position != 0) {
				lapSpinner.setSelection(position - 1);
			}
		}
	}

	@Override
	protected void onSwipeUp() {
		L.c();
		if (lapFragment.isVisible()) {
			int position = lapSpinner.getSelectedItemPosition();
			// Moving up stops at the last lap, the adapter's final position.
			if (position != lapSpinner.getAdapter().getCount() - 1) {
				lapSpinner.setSelection(position + 1);
			}
		}
	}
}
