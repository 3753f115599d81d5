/*
 * Lists every day that has a stored sleep summary, newest first, and returns the tapped day to the
 * caller. The raw day strings from SleepBiz stay in sleepList, while a display form fills the
 * adapter in the same order. A tapped position therefore indexes straight back to the raw string,
 * which goes back under EXTRA_DATE with RESULT_OK.
 */
package com.jaltatec.blesports.sleep;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SleepListActivity extends BackTitleBarActivity {
    public static final String EXTRA_NAME = "extra_name";
    public static final String EXTRA_DATE = "extra_date";
    public static final String DATE = "date";

    /**
     * Raw rows from getAllSleepDate; element 0 of each is the stored day string.
     */
    private List<String[]> sleepList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_list);

        initListView();
        setTitleString(R.string.sleep_list);
    }

    private void initListView() {
        ListView listView = (ListView) findViewById(R.id.sleep_list);

        List<HashMap<String, Object>> data = new ArrayList<>();
        sleepList = SleepBiz.getInstance().getAllSleepDate();
        for (int i = 0; sleepList != null && i < sleepList.size(); i++) {
            String[] one = sleepList.get(i);
            // Converted only for display; the raw string stays in sleepList for the result.
            String date = DateUtil.toDateString(one[0]);

            HashMap<String, Object> item = new HashMap<>();
            item.put(DATE, date);

            data.add(item);
        }

        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.sleep_list_item,
                new String[]{DATE}, new int[]{R.id.date});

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
        // Returns the stored form, not the displayed one, since SleepActivity parses it with
        // parseCompatDateString.
        intent.putExtra(EXTRA_DATE, sleepList.get(position)[0]);

        setResult(RESULT_OK, intent);
        finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back closes without setting a result, so the caller gets RESULT_CANCELED and
                // SleepActivity keeps its current day.
                finish();
                break;
            default:
                break;
        }
    }
}
