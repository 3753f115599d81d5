/*
 * Lists the non-deleted routes from RouteBiz, newest first, each with its name and formatted start
 * time. While BLE is connected, a row also shows icons for whether the device has the route or
 * needs it updated. Tapping a row ends the activity with the route's name and raw start value as
 * the result. routeList keeps the raw rows in the same order as the list items, so a click
 * position maps straight to its row.
 */
package com.jaltatec.blesports.gps.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.BaseActivity;
import com.jaltatec.library.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * className:RouteListActivity
 * description: 路线列表，显示各路线与设备的同步状态，点击返回选中的路线
 */

public class RouteListActivity extends BaseActivity {
  /** 取得ListView里每一项显示的文字、图片需要的常量 **/
  public static final String EXTRA_NAME = "extra_name";
  /**
   * These keys serve both as SimpleAdapter map keys and as result Intent extras.
   */
  public static final String EXTRA_START = "extra_start";
  public static final String EXTRA_ICON = "extra_icon";

  public static final String ICON_CHECK = "check_icon";

  /**
   * Raw rows from RouteBiz, [name, start], in list order.
   */
  private List<String[]> routeList;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.route_list);
    initListView();
  }

  private void initListView() {
    ListView listView = (ListView) findViewById(R.id.route_list);
    List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

    routeList = RouteBiz.getInstance().getAllNameAndStartTime();

    for (int i = 0; routeList != null && i < routeList.size(); i++) {
      String[] one = routeList.get(i);
      String name = one[0];
      String startTime = one[1];

      HashMap<String, Object> item = new HashMap<String, Object>();
      item.put(EXTRA_NAME, name);
      // The formatted time is only shown; the raw start stays in routeList and is what gets
      // returned.
      item.put(EXTRA_START, DateUtil.toDateTimeString(startTime));

      // 显示下载按钮
      if(isNeedSync2Device(startTime,name)){
        item.put(EXTRA_ICON, R.drawable.download);
      }

      // 设备已有此路线
      if(isDeviceHave(startTime)){
        item.put(ICON_CHECK, R.drawable.check);
      }

      data.add(item);
    }

    // The key array and the view id array match by position: name, start time, download icon,
    // check icon.
    SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.route_list_item,
            new String[]{EXTRA_NAME, EXTRA_START, EXTRA_ICON, ICON_CHECK},
            new int[]{R.id.route_name, R.id.route_start_time, R.id.can_download, R.id.device_have});

    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        doItemClick(position);
      }
    });
  }

  /**
   * 判断设备中是否已有此开始时间的路线，未连接设备时返回false
   * */
  private boolean isDeviceHave(String startTime) {
    if (!BleSportsApplication.getInstance().isBleConnected()) {
      return false;
    }
    // Answers from the device info cached in the application, not from a new device query.
    return BleSportsApplication.getInstance().getCachedDeviceInfo().isRouteStartTimeExist(startTime);
  }


  /**
   * 判断手机的路线是否和设备的路线相同，如不同，则在设备路线列表界面，需要显示下载图标
   * */
  private boolean isNeedSync2Device(String compatStartTime, String name) {
    if (!BleSportsApplication.getInstance().isBleConnected()) {
      return false;
    }

    return BleSportsApplication.getInstance().getCachedDeviceInfo().isRouteChanged(compatStartTime, name);
  }

  private void doItemClick(int position) {
    Intent intent = new Intent();
    // The position indexes routeList directly; this holds because data was built from it
    // one-to-one in the same order.
    intent.putExtra(EXTRA_NAME, routeList.get(position)[0]);
    intent.putExtra(EXTRA_START, routeList.get(position)[1]);
    setResult(RESULT_OK, intent);
    finish();
  }

  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:
        // Finishing without setResult leaves the result as RESULT_CANCELED.
        finish();
        break;

      default:
        break;
    }
  }
}
