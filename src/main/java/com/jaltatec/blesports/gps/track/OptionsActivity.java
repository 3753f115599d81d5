/*
 * Shows a multiple-choice list of display options for one sport tab, and saves and returns the
 * keys the user checked. The item list comes from a keyed string array, minus the keys excluded
 * for that tab. Positions in the list and in the keyed array stay the same, which lets checked
 * positions be turned back into keys when the user confirms. The keys are stored through
 * TrackConfig under the tab's option key and also put in the result Intent under EXTRA_OPTIONS.
 */
package com.jaltatec.blesports.gps.track;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jaltatec.blesports.R;
import com.jaltatec.library.utils.ResourceUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

public class OptionsActivity extends ListActivity {

    public static final String EXTRA_OPTIONS = "extra_options";

    private static final String TAG = "OptionsActivity";

    private ListView localListView;

    /**
     * Item descriptions keyed by option key. After exclusion, entry i in this array is list row i,
     * so keyAt(position) maps a row back to its key.
     */
    private SparseArray<String> itemDescsArray;
    /**
     * Taken from the launching Intent. It selects which exclusion array is used and which stored
     * option set is read and written.
     */
    private String selectedTabOptionKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_options);

        initListView();
    }


    private void initListView() {
        // initData

        selectedTabOptionKey = getIntent().getStringExtra("extra_option_key");

        itemDescsArray = ResourceUtil.parseStringArray(this, R.array.item_desc);
        // The running exclusion list is the default, used for any key other than the cycling and
        // swimming keys.
        int excludeResId = R.array.item_exclude_running;
        if(selectedTabOptionKey.equals("cyclingOption")){
            excludeResId = R.array.item_exclude_cycling;
        }else if(selectedTabOptionKey.equals("swimmingOption")){
            excludeResId = R.array.item_exclude_swimming;
        }

        // exclude一些
        int [] excludeKeys = getResources().getIntArray(excludeResId);
        for(int excludeKey : excludeKeys){
            itemDescsArray.remove(excludeKey);
        }


        String[] itemDescs = new String[itemDescsArray.size()];
        for (int i = 0; i < itemDescsArray.size(); i++) {
            // Rows are filled in valueAt order, so each row's position matches its index in the
            // keyed array.
            itemDescs[i] = itemDescsArray.valueAt(i);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_checked, itemDescs));

        localListView = getListView();
        localListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // check config options
        int[] checkedKeys = TrackConfig.getOption(selectedTabOptionKey);
        for (int i = 0; (checkedKeys != null && i < checkedKeys.length); i++) {
            // A stored key becomes a row position through its index in the keyed array.
            int index = itemDescsArray.indexOfKey(checkedKeys[i]);
            localListView.setItemChecked(index, true);
        }

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_ok:
                doOk();

                break;
        }
    }

    private void doOk() {
        SparseBooleanArray checkArray = localListView.getCheckedItemPositions();

        Log.i(TAG, String.format("checkedArray count=%d", checkArray.size()));

        List<Integer> indexList = new ArrayList<>();

        for (int i = 0; i < checkArray.size(); i++) {
            int checkIndex = checkArray.keyAt(i);
            // The checked positions can also hold entries that are now false, such as rows that
            // were checked and then unchecked, so only true entries are kept.
            if (checkArray.get(checkIndex)) {
                indexList.add(checkIndex);
            }
        }

        if (L.isDebug) {
            L.d("checked index=%s", indexList.toString());
        }


        int[] indexs = new int[indexList.size()];
        for (int i = 0; i < indexList.size(); i++) {
            // Each checked row position is turned back into its option key. For example, with keys
            // {1, 3, 5} and rows 0 and 2 checked, the result is {1, 5}.
            indexs[i] = itemDescsArray.keyAt(indexList.get(i));
        }

        // save option
        TrackConfig.setOption(selectedTabOptionKey, indexs);

        Intent intent = new Intent();
        // The same keys that were just saved are returned to the caller with RESULT_OK. Cancel
        // finishes without setting a result.
        intent.putExtra(EXTRA_OPTIONS, indexs);
        setResult(RESULT_OK, intent);
        finish();

    }
}
