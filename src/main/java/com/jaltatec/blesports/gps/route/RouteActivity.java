/*
 * Lets the user build, save, browse, rename, delete and send to a connected BLE device routes
 * drawn on a Baidu or Google map fragment. Map clicks open a popup that picks the start, via and
 * end points; each choice is marked and added to customRoute, or in automatic mode the end point
 * triggers a route search whose result replaces customRoute. routeEntityFromDB is the shared mode
 * switch: null means a new route is being edited, and non-null means a stored route is displayed
 * and the save button acts as edit. Saving converts map coordinates to GPS text before storing,
 * and showing a route converts them back, redraws the marks and fetches or plots the elevation
 * chart.
 */
package com.jaltatec.blesports.gps.route;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.RouteEntity;
import com.jaltatec.blesports.gps.AMapActivity;
import com.jaltatec.blesports.gps.CachedDeviceInfo;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.CrashHandler;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.Network;
import com.jaltatec.library.utils.zhy.L;
import com.jaltatec.library.utils.zhy.T;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RouteActivity extends AMapActivity {

    private static final String TAG = "RouteActivity";
    /**
     * Caps route names in both the save and the edit dialog through an InputFilter.LengthFilter.
     */
    private static final int MAX_NAME_LENGTH = 32;
    /**
     * Request code used to start RouteListActivity and matched again in onActivityResult.
     */
    private static final int REQ_ROUTE_LIST = 59;
    /**
     * Returned by getMapTypeKey so this screen keeps its own map type setting.
     */
    private static final String KEY_ROUTE_MAP_TYPE = "routeMapType";
    /**
     * 是否是用户自定义的路线
     **/
    private boolean isCustomerRoute;
    private ProgressDialog pDialog;
    /**
     * Holds the points in drawing order: the start first, via points next, the end last. In
     * automatic mode onSearchRouteResult replaces the list with the searched points.
     */
    private List<LatLng> customRoute = new ArrayList<LatLng>();//自定义路线
    /**
     * Set by showLatestRoute and by saveRoute, then compared in showRoute to decide whether the
     * latest-route button is shown.
     */
    private String latestDateTime;//最新的一条路线的创建时间
    private Button saveOrEditBtn;
    private Button syncBtn;
    private View viaTv;
    private View endTv;
    /**
     * Null while a new route is being edited; otherwise the stored route on screen, which makes
     * map clicks do nothing and the save button open the edit dialog.
     */
    private RouteEntity routeEntityFromDB;
    private View startTv;
    private LatLng startLocation = null;
    private LatLng endLocation = null;
    private RelativeLayout chartView;
    private ElevationChart elevationChart;
    private ToggleButton elevationBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before findView, and findView before initCalendarBar, which sets
        // text on the buttons it finds.
        super.onCreate(savedInstanceState);
        CrashHandler.getInstance().init(this);
        setContentView(R.layout.route);
        initMapFragment();
        findView();
        initCalendarBar();
    }

    private void findView() {
        saveOrEditBtn = (Button) findViewById(R.id.btn_edit);
        syncBtn = (Button) findViewById(R.id.btn_sync);
        chartView = (RelativeLayout) findViewById(R.id.elevationChartView);
        elevationChart = new ElevationChart(this);
        elevationBtn = (ToggleButton) findViewById(R.id.btn_elevation);
    }

    /**
     * When no route is stored, the map is centred on the user's location instead of drawing
     * anything.
     */
    private void showLatestRoute() {
        RouteEntity routeEntity = RouteBiz.getInstance().getLatestRoute();
        if (routeEntity == null) {
            mapAdapter.setMyLocation();
        } else {
            latestDateTime = routeEntity.getStart();
            showRoute(routeEntity);
        }
    }

    private void insertDebugData() {
        Date currentDate = DateUtil.getCurrentDate();
        for (int i = 0; i < 50; i++) {
            RouteBiz.getInstance().insertTestData2Device("R" + (i + 1), 2, currentDate);
            currentDate = DateUtil.addDay(currentDate, 1);
        }
    }

    private void initCalendarBar() {
        saveOrEditBtn.setText(R.string.save);
        calendarBtn.setText(R.string._new);
    }

    /**
     * 地图单击回调
     **/
    @Override
    public void onMapClick(final LatLng point) {
        if (L.isDebug) {
            L.d("routeEntityFromDB=%s", routeEntityFromDB);
        }
        if (routeEntityFromDB == null) {
            mapAdapter.hidePopupOnMap();
            showPopup(point);
        }

    }

    /**
     * 显示菜单弹框
     */
    private void showPopup(final LatLng point) {
        // Once both the start and the end are chosen, further clicks open no popup, so the route
        // can only be restarted through doNew.
        if (startLocation == null || endLocation == null) {
            final View popup = mapAdapter.getPopupView(R.layout.route_popup);
            startTv = popup.findViewById(R.id.as_start);
            viaTv = popup.findViewById(R.id.as_via);

            endTv = popup.findViewById(R.id.as_destination);
            setPopupListener(point);

            mapAdapter.showPopupView(popup, point);
        }
    }

    /**
     * 设置菜单的初始化事件，如果没有选择起点，则只显示起点，
     * 如果已经选择过起点，则显示经由和终点
     *
     * @param point
     */
    private void setPopupListener(final LatLng point) {

        if (startLocation == null) {
            setStartTvListener(point);
        } else if (endLocation == null) {
            // The start is already in the list, so a via point is offered only while the size is
            // below 49: after 48 via points the size reaches 49, and the end point brings the
            // total to 50.
            if (isCustomerRoute && customRoute.size() < 49) {//路线不能超过50个点
                setViaTvListener(point);
            }
            setEndTvListener(point);
        }
    }

    /**
     * 显示"终点"的菜单
     *
     * @param point
     */
    private void setEndTvListener(final LatLng point) {
        endTv.setVisibility(View.VISIBLE);
        endTv.setClickable(true);
        endTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doAsEndPoint(point);
            }
        });
    }

    /**
     * In custom mode the end is marked and the polyline drawn at once; in automatic mode the route
     * is searched, or everything is cleared when there is no network.
     */
    private void doAsEndPoint(LatLng point) {
        endLocation = point;
        mapAdapter.hidePopupOnMap();
        if (isCustomerRoute) {
            addEndMark(point);
            showCustomRoute();
        } else {
            if (!Network.isConnected(this)) {
                clearRoute();
                showNetworkToast();
            } else {
                searchButtonProcess(null);
            }
        }
    }

    /**
     * 显示自定义路线
     */
    private void showCustomRoute() {
        if (L.isDebug) Log.d(TAG, "showCustomRoute: latLngArray length=" + customRoute.size());
        // An empty list draws no line.
        if (customRoute.size() != 0)
            ((IRouteMapAdapter) mapAdapter).addRouteLine(customRoute);
    }

    /**
     * 显示"经由"菜单
     * @param point
     */
    private void setViaTvListener(final LatLng point) {
        viaTv.setVisibility(View.VISIBLE);
        viaTv.setClickable(true);
        viaTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doAsViaPoint(point);
            }
        });
    }

    /**
     * Via points are never stored as separate fields; they exist only as entries in customRoute.
     */
    private void doAsViaPoint(LatLng point) {
        mapAdapter.hidePopupOnMap();
        addViaMark(point);
    }

    /**
     * 最开始显示的菜单
     *
     * @param point
     */
    private void setStartTvListener(final LatLng point) {
        startTv.setVisibility(View.VISIBLE);
        startTv.setClickable(true);
        startTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doAsStartPoint(point);
            }
        });
    }

    /**
     * Only the start point changes which menu the next popup shows; a via point leaves
     * startLocation and endLocation as they are.
     */
    private void doAsStartPoint(LatLng point) {
        startLocation = point;
        if (L.isDebug) {
            L.d("doAsStartPoint: startLocation=" + startLocation);
        }
        mapAdapter.hidePopupOnMap();
        addStartMark(point);
    }

    /**
     * 在地图上标记起点
     *
     * @param point
     */
    private void addStartMark(LatLng point) {
        addMark(point, R.drawable.icon_marka);
        customRoute.add(point);
    }

    /**
     * 标记终点
     *
     * @param point
     */
    private void addEndMark(LatLng point) {
        addMark(point, R.drawable.icon_markb);
        customRoute.add(point);
    }

    /**
     * 标记经由点
     *
     * @param point
     */
    private void addViaMark(LatLng point) {
        // The label is the current list size, so with only the start stored the first via point is
        // labelled 1, matching the index used by showRoute when it rebuilds a stored route.
        addViaMark(point, customRoute.size());
    }

    /**
     * 标记经由点
     *
     * @param point
     */
    private void addViaMark(LatLng point, int index) {
        addMark(point, R.drawable.icon_gcoding, "" + index);
        customRoute.add(point);
    }

    /**
     * 切换规划方式
     *
     * @param v
     */
    public void toggleRoutePlanMode(View v) {
        // The button shows the mode that a click would switch to; the flag is flipped afterwards
        // and doNew discards any half-built route.
        Button btn = (Button) v;
        if (isCustomerRoute) {
            btn.setText(R.string.customer_route);
        } else {
            btn.setText(R.string.auto_route);
        }
        isCustomerRoute = !isCustomerRoute;
        doNew(null);
    }

    /**
     * 清除路线规划
     */
    private void clearRoute() {
        // Setting routeEntityFromDB to null puts the screen back into new-route mode, so map
        // clicks open the point popup again.
        routeEntityFromDB = null;
        customRoute.clear();
        startLocation = null;
        endLocation = null;
        mapAdapter.clearMap();
        calendarBtn.setText(R.string._new);
        saveOrEditBtn.setText(R.string.save);
    }

    /**
     * 添加一个标志
     */
    private void addMark(LatLng point, int iconId, String title) {
        ((IRouteMapAdapter) mapAdapter).addRouteMark(point, iconId, title);
    }

    private void addMark(LatLng point, int iconId) {
        addMark(point, iconId, null);
    }

    /**
     * 检索按钮处理
     *
     * @param v
     */
    public void searchButtonProcess(View v) {

        // The start and end points must both be set. The progress dialog stays up until
        // onSearchRouteResult dismisses it.
        if (startLocation == null || endLocation == null) {
            T.showShort(this, R.string.toast_need_start_end_point);
        } else {
            mapAdapter.clearMap();

            pDialog = new ProgressDialog(this);
            pDialog.setMessage(getText(R.string.search_route));
            pDialog.show();
            ((IRouteMapAdapter) mapAdapter).searchRoute(startLocation, endLocation);
        }
    }

    /**
     * 重写恢复地图状态  暂时用不到
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 查找前几日的数据
     */
    @Override
    protected void swipeToPreviousRecord() {
        // Browsing older routes works only while a stored route is shown, because its start time
        // is the key for the neighbouring record.
        if (routeEntityFromDB != null) {
            RouteEntity routeEntity = RouteBiz.getInstance().getPreviousRouteData(routeEntityFromDB.getStart());
            if (routeEntity == null) {
                showIsEarliestToast();
            } else {
                showRoute(routeEntity);
            }
        }
    }

    /**
     * 查找后几日的数据
     */
    @Override
    protected void swipeToNextRecord() {
        // Mirrors swipeToPreviousRecord, moving to the route stored after the current start time.
        if (routeEntityFromDB != null) {
            RouteEntity routeEntity = RouteBiz.getInstance().getNextRouteData(routeEntityFromDB.getStart());
            if (routeEntity == null) {
                showIsLatestToast();
            } else {
                showRoute(routeEntity);
            }
        }
    }

    @Override
    protected void onTodayBtnClicked() {
        showLatestRoute();
    }

    /**
     * A blank name, or one that is only spaces, falls back to the current date-time string that is
     * also shown as the hint.
     */
    private void showSaveDialog() {
        final String timeString = DateUtil.getCurrentDateTimeString();
        final EditText routeNameEt = new EditText(this);
        routeNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME_LENGTH)});
        routeNameEt.setHint(timeString);
        new AlertDialog.Builder(this)
                .setTitle(R.string.route_name)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(routeNameEt)
                .setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String routeName = routeNameEt.getEditableText().toString();
                        if ("".equals(routeName.trim())) {
                            routeName = timeString;
                        }
                        saveRoute(routeName);
                    }
                })
                .setNegativeButton(R.string.popup_cancel, null)
                .show();
    }


    private void saveRoute(String routeName) {

        // A duplicate name only shows a toast; nothing is saved and the screen stays in new-route
        // mode.
        if (RouteBiz.getInstance().isRouteNameExist(routeName)) {
            T.showShort(this, R.string.toast_route_name_exist);
        } else {
            saveRoute(routeName, customRoute);

            calendarBtn.setText(routeName);
            saveOrEditBtn.setText(R.string.edit);
            updateSyncBtnState();
        }

    }

    /**
     * Each point is stored as "lat lng," in GPS coordinates, so two points give "1.0 2.0,3.0 4.0,"
     * with a trailing comma. showRoute splits on commas and String.split drops the trailing empty
     * entry, giving 2 points. The altitude array starts empty and the elevation task is started
     * right after saving.
     */
    private void saveRoute(String routeName, List<LatLng> latLngList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; latLngList != null && i < latLngList.size(); i++) {
            LatLng loc = latLngList.get(i);
            //保存前将地图坐标转换为GPS坐标
            if (mapType.isBaiduMap()) {
                loc = MapUtil.bd09llToGps(loc);
            } else {
                loc = MapUtil.gcj02ToGps(loc);
            }
            sb.append(loc.latitude).append(" ").append(loc.longitude).append(",");
        }

        RouteEntity routeEntity = new RouteEntity();
        routeEntity.setAltitude_array("");
        routeEntity.setCoordinate_array(sb.toString());
        routeEntity.setName(routeName);
        routeEntity.setStart(DateUtil.getCurrentCompatDateTimeString());
        if (L.isDebug) {
            L.d("saveRoute: start time=" + routeEntity.getStart());
        }
        // 更新当前路线
        routeEntityFromDB = RouteBiz.getInstance().saveRouteData(routeEntity);
        latestDateTime = routeEntityFromDB.getStart();
        //保存的时候同时去查询高程
        getElevation();
        elevationBtn.setVisibility(View.VISIBLE);

    }

    private void saveRoute2DeviceIfConnected(RouteEntity routeEntity) {
        if (BleSportsApplication.getInstance().isBleConnected()) {
            CachedDeviceInfo deviceInfo = BleSportsApplication.getInstance().getCachedDeviceInfo();
            // When the device already holds its maximum number of routes and this start time is
            // not one of them, a warning is shown, but the write is still attempted.
            if (deviceInfo.getRouteSize() >= CachedDeviceInfo.ROUTE_MAX_SIZE) {
                if (!deviceInfo.isRouteStartTimeExist(routeEntity.getStart())) {
                    T.showShort(this, R.string.toast_reach_device_route_max_count);
                }
            }
            saveRoute2Device(routeEntity);
        }
    }

    private void saveRoute2Device(RouteEntity routeEntity) {
        BleRouteOperation.getInstance().writeRoute2Device(routeEntity);
    }

    /**
     * 显示路线列表。
     */
    @Override
    protected void onCalendarBtnClicked() {
        Intent intent = new Intent(this, RouteListActivity.class);
        startActivityForResult(intent, REQ_ROUTE_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQ_ROUTE_LIST:
                    showRoute(data);
                    break;
            }
        }
    }

    /**
     * The list screen returns the chosen route's start time under "extra_start", and that time is
     * used to load it from the database.
     */
    private void showRoute(Intent data) {
        String startTime = data.getStringExtra("extra_start");
        if (L.isDebug) {
            L.i("showRoute: startTime=" + startTime);
        }
        RouteEntity routeEntity = RouteBiz.getInstance().getRouteDataByStartTime(startTime);
        showRoute(routeEntity);
    }

    /**
     * 显示路线
     *
     * @param routeEntity
     */
    private void showRoute(RouteEntity routeEntity) {
        // Reassigning routeEntityFromDB first puts the screen in view mode before the map is
        // rebuilt.
        routeEntityFromDB = routeEntity;
        String routeName = routeEntity.getName();
        calendarBtn.setText(routeName);
        // The latest-route button is hidden when this route is the latest one, and otherwise
        // relabelled and shown.
        if (routeEntity.getStart().equals(latestDateTime)) {
            todayBtn.setVisibility(View.INVISIBLE);
        } else {
            todayBtn.setText(getString(R.string.latest));
            todayBtn.setVisibility(View.VISIBLE);
        }
        saveOrEditBtn.setText(R.string.edit);
        updateSyncBtnState();

        // customRoute is rebuilt from the stored text, so any previous points and marks are
        // cleared first.
        customRoute.clear();
        mapAdapter.clearMap();
        mapAdapter.hidePopupOnMap();
        String[] latLngStrings = routeEntity.getCoordinate_array().split(",");
        if (latLngStrings == null || latLngStrings.length == 0) {
            return;
        }
        for (int i = 0; latLngStrings != null && i < latLngStrings.length; i++) {
            String locationStrArr[] = latLngStrings[i].split(" ");
            // Each entry holds latitude then longitude separated by one space, the format written
            // by saveRoute; they are converted from GPS back to the current map's coordinate
            // system.
            double lat = Double.parseDouble(locationStrArr[0]);
            double lng = Double.parseDouble(locationStrArr[1]);
            LatLng loc = new LatLng(lat, lng);
            if (mapType.isBaiduMap()) {
                loc = MapUtil.gpsToBd09ll(loc);
            } else {
                loc = MapUtil.gpsToGcj02(loc);
            }
            // The first entry becomes the start mark and the last the end mark. Middle entries are
            // labelled by their index, matching the numbering used when the route was built. Each
            // mark also adds its point to customRoute, the line drawn below.
            if (i == 0) {
                addStartMark(loc);
            } else if (i == latLngStrings.length - 1) {
                addEndMark(loc);
            } else {
                addViaMark(loc, i);
            }
        }
        showCustomRoute();

        //DETAIL 显示路线后，同时显示高度
        doElevation();
        elevationBtn.setVisibility(View.VISIBLE);
    }


    /**
     * 更新高度变化图
     */
    public void updateElevationChart(RouteEntity routeEntity) {
        // Does nothing while the elevation toggle is off. A null, empty or blank altitude string
        // passes null to the chart; otherwise the comma-separated values are passed.
        if (elevationBtn.isChecked()) {
            String[] elevationArray = null;
            if (routeEntity != null && routeEntity.getAltitude_array() != null && !routeEntity.getAltitude_array().trim().equals(""))
                elevationArray = routeEntity.getAltitude_array().split(",");
            elevationChart.updateChart(elevationArray);
            chartView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens only when a stored route is shown, since the field is filled from routeEntityFromDB's
     * name.
     */
    private void showEditDialog() {
        final EditText routeNameEt = new EditText(this);
        routeNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME_LENGTH)});
        routeNameEt.setText(routeEntityFromDB.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.route_name)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(routeNameEt)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String routeName = routeNameEt.getEditableText().toString();
                        modifyRoute(routeName);
                    }
                })
                .setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRoute();
                    }
                })
                .setNegativeButton(R.string.popup_cancel, null)
                .show();
    }

    /**
     * doNew clears the deleted route from screen state first; showLatestRoute then shows the
     * newest remaining route or centres on the user's location.
     */
    private void deleteRoute() {
        RouteBiz.getInstance().deleteRoute(routeEntityFromDB);
        doNew(null);
        showLatestRoute();
    }

    /**
     * 修改路线名称
     *
     * @param routeName
     */
    private void modifyRoute(String routeName) {
        // An unchanged name also exists in the database, so saving the same name again only shows
        // the duplicate-name toast.
        if (RouteBiz.getInstance().isRouteNameExist(routeName)) {
            T.showShort(this, R.string.toast_route_name_exist);
        } else {
            calendarBtn.setText(routeName);
            routeEntityFromDB.setName(routeName);
            // The sync status is set before updateRoute so the changed record is written with it.
            routeEntityFromDB.setSync_status(1);
            RouteBiz.getInstance().updateRoute(routeEntityFromDB);
            updateSyncBtnState();

        }

    }

    /**
     * 新建一条路线，清除所有
     */
    public void doNew(View view) {
        // Also hides the elevation chart and its toggle, which saving or showing a route makes
        // visible again.
        clearRoute();
        updateSyncBtnState();
        chartView.setVisibility(View.INVISIBLE);
        elevationBtn.setVisibility(View.GONE);

    }

    @Override
    protected void onShareBtnClicked() {
        if (L.isDebug) {
            L.d("onShareBtnClicked...");
        }
        mapAdapter.share();
    }

    /**
     * Shared click handler for the screen's buttons, dispatching on the view id.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toggle_map_type:
                toggleMapType(v);
                break;
            case R.id.btn_sync:
                doSync();
                break;
            case R.id.toggle_route_plan_mode:
                toggleRoutePlanMode(v);
                break;
            case R.id.btn_new:
                doNew(v);
                break;
            case R.id.btn_edit:
                doSaveOrEdit();
                break;
            case R.id.btn_elevation:
                doElevation();
                break;
        }

    }

    /**
     * 绘制高度图
     */
    private void doElevation() {
        // Stored altitudes are plotted directly; when the route has none, a GetElevationTask is
        // started with the current route instead.
        if (elevationBtn.isChecked()) {
            if (routeEntityFromDB == null || routeEntityFromDB.getAltitude_array() == null || routeEntityFromDB.getAltitude_array().length() <= 0) {
                getElevation();
            } else {
                updateElevationChart(routeEntityFromDB);
            }

        } else {
            chartView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 获取高度信息
     */
    private void getElevation() {
        new GetElevationTask(this, true, routeEntityFromDB).execute();
    }

    private void doSync() {
        // Only a stored route can be sent; afterwards the sync button is re-evaluated against the
        // cached device info.
        if (routeEntityFromDB != null) {
            saveRoute2DeviceIfConnected(routeEntityFromDB);
            updateSyncBtnState();
        }

    }

    /**
     * A new route needs both end points in custom mode and a non-empty point list in automatic
     * mode before the save dialog opens; a stored route opens the rename/delete dialog.
     */
    private void doSaveOrEdit() {
        if (routeEntityFromDB == null) {
            if (isCustomerRoute) {
                if (startLocation == null || endLocation == null) {
                    T.showShort(this, R.string.toast_need_start_end_point);
                    return;
                }
            } else {
                if (customRoute == null || customRoute.isEmpty()) {
                    T.showShort(this, R.string.toast_no_route);
                    return;
                }
            }
            showSaveDialog();
        } else {
            showEditDialog();
        }
    }

    @Override
    protected void onConnectStateChanged(boolean isConnected) {
        // The sync button depends on the BLE connection, so it is refreshed on every connection
        // change.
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
     * Unlike updateSyncBtnState, this only ever shows the button and checks the connection alone.
     */
    public void setSyncBtnVisible() {
        if (BleSportsApplication.getInstance().isBleConnected()) {
            syncBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when BLE is connected, a stored route is shown, and the cached device info reports
     * that this route's start time and name differ from what the device holds.
     */
    private boolean isNeedSync2Device() {
        return BleSportsApplication.getInstance().isBleConnected()
                && routeEntityFromDB != null
                && BleSportsApplication.getInstance().getCachedDeviceInfo().isRouteChanged(routeEntityFromDB.getStart(), routeEntityFromDB.getName());
    }

    @Override
    protected void onMassDataFinished() {
        super.onMassDataFinished();
    }


    @Override
    protected String getMapTypeKey() {
        return KEY_ROUTE_MAP_TYPE;
    }

    @Override
    protected Fragment getBaiduMapFragment(IMapAdapter.EMapType mapType) {
        // Route-specific fragments are used because this screen casts mapAdapter to
        // IRouteMapAdapter for marks, lines and searches.
        return RouteBaiduMapFragment.newInstance(mapType);
    }

    @Override
    protected Fragment getGoogleMapFragment(IMapAdapter.EMapType mapType) {
        return RouteGoogleMapFragment.newInstance(mapType);
    }

    @Override
    protected int getMapFragmentContainerResId() {
        return R.id.fragment_route_map_container;
    }

    @Override
    public void onMapFragmentLoaded() {
        // The first load shows the latest stored route; when a route is already held, it is
        // redrawn on the freshly loaded map.
        if (routeEntityFromDB == null) {
            showLatestRoute();
        } else {
            showRoute(routeEntityFromDB);
        }
    }

    @Override
    public void onSearchRouteResult(List<LatLng> points) {
        // The search result becomes the route that saving will store; the dialog is checked before
        // dismissing because pDialog may be null or already closed.
        customRoute = points;
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

}
