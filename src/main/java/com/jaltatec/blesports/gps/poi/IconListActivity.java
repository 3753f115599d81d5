/*
 * Lists POI icons with their names and hands the tapped row's position back to the caller as
 * EXTRA_POSITION with RESULT_OK, then closes. Names and drawables come from two parallel resource
 * arrays, so entry i of each must describe the same icon. Leaving with back sets no result, so the
 * caller gets Android's default RESULT_CANCELED.
 */
package com.jaltatec.blesports.gps.poi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.BaseActivity;
import com.jaltatec.library.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconListActivity extends BaseActivity {

    public static final String EXTRA_POSITION = "extra_position";
    private static final String ICON = "icon";
    private static final String NAME = "name";
    private static final String TAG = "IconListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poi_icons_list);
        initListView();
    }

    private void initListView() {
        ListView listView = (ListView)findViewById(R.id.poi_icons_list);
        List<HashMap<String, Object>> data = new ArrayList<>();
        String[] names = getResources().getStringArray(R.array.poi_icons_name);
        int[] images = ResourceUtil.getDrawableIds(this, R.array.poi_icons_image);
        // The row count follows the image array; the name array needs at least as many entries or
        // names[i] throws, and a null image array gives an empty list.
        for (int i = 0; images != null && i < images.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put(ICON, images[i]);
            map.put(NAME, names[i]);
            data.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.poi_icons_item,
                new String[]{ICON, NAME}, new int[]{R.id.icons_image, R.id.icons_name});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doItemClick(position);
            }
        });
    }

    private void doItemClick(int position) {
        Intent intent = new Intent();
        // The position is the row index, which is also the index into both resource arrays.
        intent.putExtra(EXTRA_POSITION, position);
        setResult(RESULT_OK, intent);
        finish();
    }
}
