/*
 * Lists every saved track record from TrackBiz.getAllStartTime and returns the one the user taps
 * to the calling activity. onCreate runs initListView, which turns each String[] record into one
 * row map and binds the maps to the row layout with a SimpleAdapter. Each record is read at index
 * 0 start time, 1 type, 2 mode and 3 name. While BLE is connected, the cached device info decides
 * whether a row also gets a download icon or a check icon. A tap puts that record's start time and
 * type into the result intent, sets RESULT_OK and finishes.
 */
package com.jaltatec.blesports.gps.track;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 列出已保存的轨迹，选中后返回其开始时间和类型
 */
public class TrackListActivity extends Activity {
    private static final String TAG = "TrackListActivity";

    /**
     * Same records, in the same order, that the adapter rows were built from, so a list position
     * is also an index here; stays null if getAllStartTime returned null.
     */
    private List<String[]> gpsList;

    public static final String ICON = "icon";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String START = "start";
    public static final String ICON_DOWNLOAD = "syncIcon";
    public static final String ICON_CHECK = "haveIcon";

    /**
     * Keys under which doItemClick puts fields 0 and 1 of the tapped record into the result
     * intent.
     */
    public static final String EXTRA_START_TIME = "extra_start_time"; // 对应选择的是历史记录中的哪一条
    public static final String EXTRA_TYPE = "extra_type"; // 对应选择的是历史记录中的哪一条

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_list);
        initListView();
    }

    private void initListView() {
        final ListView listView = (ListView) findViewById(R.id.gps_list);
        List<HashMap<String, Object>> data = new ArrayList<>();
        gpsList = TrackBiz.getInstance().getAllStartTime();

        // generate data items from database
        for (int i = 0; gpsList != null && i < gpsList.size(); ++i) {
            String[] one = gpsList.get(i);
            String startTime = one[0];
            String type = one[1];
            String mode = one[2];
            String name = one[3];

            HashMap<String, Object> item = new HashMap<>();
            item.put(NAME, TrackBiz.getInstance().getTrackName(name, startTime));
            // Mode is stored as a string and parsed here; a non-numeric value would throw
            // NumberFormatException out of onCreate.
            item.put(TYPE, TrackBiz.getInstance().getModeName(Integer.parseInt(mode)));
            item.put(ICON, TrackBiz.getInstance().getModeIcon(mode, type));
            String dateStartTime = DateUtil.toDateTimeString(startTime);
            item.put(START, dateStartTime);
            // The two icon keys are added only when their condition holds, so rows differ just by
            // whether these entries exist in the map.
            if (isNeedSync2Device(startTime, name)) {
                item.put(ICON_DOWNLOAD, R.drawable.download);
            }

            if (isDeviceHave(startTime)) {
                item.put(ICON_CHECK, R.drawable.check);
            }
            data.add(item);
        }

        // The from-keys and to-view ids pair up by position (NAME to track_name, ICON_CHECK to
        // device_have), so both arrays must keep the same order.
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.track_list_item,
                new String[]{NAME, TYPE, ICON, START, ICON_DOWNLOAD, ICON_CHECK},
                new int[]{R.id.track_name, R.id.gps_type, R.id.type_icon, R.id.track_start_time, R.id.can_download, R.id.device_have});
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doItemClick(position);
            }
        });
    }

    /**
     * False whenever BLE is disconnected; otherwise asks the cached device info whether a track
     * with this start time is already on the device.
     */
    private boolean isDeviceHave(String startTime) {
        if (!BleSportsApplication.getInstance().isBleConnected()) return false;

        return BleSportsApplication.getInstance().getCachedDeviceInfo().isTrackStartTimeExist(startTime);
    }

    /**
     * Like isDeviceHave, false while disconnected; when connected, the cached device info compares
     * start time and name to decide if the row shows the download icon.
     */
    private boolean isNeedSync2Device(String compatStartTime, String name) {
        if (BleSportsApplication.getInstance().isBleConnected()) {
            return BleSportsApplication.getInstance().getCachedDeviceInfo().isTrackChanged(compatStartTime, name);
        }

        return false;
    }

    /**
     * Only the back button id is handled; any other view id falls through and does nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    /**
     * The position indexes gpsList directly, which holds because initListView adds one row per
     * record in list order and skips none.
     */
    private void doItemClick(int position) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_START_TIME, gpsList.get(position)[0]);
        intent.putExtra(EXTRA_TYPE, gpsList.get(position)[1]);
        setResult(RESULT_OK, intent);
        finish();
    }
}
