/*
 * Shows a GridView of workout statistics for one TrackEntity. onViewCreated calls initGrid, which
 * sets up the grid, the item descriptions and an empty data map; update must come after it. update
 * builds one row per description key, holding value, unit and description. It then removes the
 * keys excluded for the sport type and keeps only the keys saved in TrackConfig for that type, in
 * saved order. The result is bound through a SimpleAdapter. The instance is retained across
 * configuration changes, and the touch listener given to newInstance is set on the grid.
 */
package com.jaltatec.blesports.gps.track;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.BleSportsApplication;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.utils.ResourceUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 负责运动记录页顶部的 track grid widget 的显示处理.
 * 
 *  支持保留实例.
 */
public class TrackGridFragment extends Fragment {
    private static final String ITEM_VALUE = "ItemNum"; // item value[0, 1, 2]
    private static final String ITEM_UNIT = "ItemUnit"; // item unit[km, kcal]
    private static final String ITEM_DESC = "ItemDesc"; // item desc[time, distance, ...]

    /** The widget of grid view. */
    private GridView mGridView;
    /** The item descripts, only the value is modified. */
    private SparseArray<String> itemDescs;
    /** The data with full-data. */
    private SparseArray<HashMap<String, Object>> unfilterGridData;
    /** To response the setting event. */
    protected View.OnTouchListener onTouchListener;

	/**
	 * The listener is kept in a field, not in the arguments Bundle. Retaining the instance is what
	 * keeps it when the activity is recreated.
	 */
	public static TrackGridFragment newInstance(View.OnTouchListener onTouchListener) {
        L.c();
        TrackGridFragment frag = new TrackGridFragment();
        frag.onTouchListener = onTouchListener;
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.track_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained fragment still gets a new view after recreation, so initGrid runs again and
        // replaces the grid reference and the data map.
        initGrid(view);
    }

    public void initGrid(View root) {
    	// run in main thread.
        mGridView = (GridView) root.findViewById(R.id.gridview);
        // Transparent selector hides the default selection highlight.
        mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        // ! Change the widget state in touch event.
        mGridView.setOnTouchListener(onTouchListener);
        // The keys of itemDescs are the item ids that getItemValue switches on and that the saved
        // TrackConfig options refer to.
        itemDescs = ResourceUtil.parseStringArray(root.getContext(), R.array.item_desc);
        unfilterGridData = new SparseArray<>();
    }

    /**
     * 运动结束时配置GridView并刷新，或在单个运动记录详细界面显示时显示配置GridView并显示.
     * 
     * @param entity
     *            .
     */
    public void update(TrackEntity entity) {
    	// Shows the items chosen for the sport type in OptionsActivity (TrackConfig), in the
    	// order of the saved keys.
    	generateUnfilterGridData(entity);
        
        // entity must not be null here, because its type is read. generateUnfilterGridData must
        // run first, because filter reads the map it fills.
        setGridAdapter(filter(unfilterGridData, TrackConfig.getOption(TrackBiz.parseType(entity.getType()))));
    }

    /**
     * Find out the filter data, make combine the given key indexes with unfilterGridData.
     * 
     * @param data .
     * @param keys .
     * @return .
     */
    private List<HashMap<String, Object>> filter(SparseArray<HashMap<String, Object>> data, int[] keys) {
        List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        // The result has one entry per saved key, in saved order. For a key that was excluded or
        // never built, SparseArray.get returns null, and that null is added as is. An empty key
        // array gives an empty grid.
        for (int j = 0; j < keys.length; j++) {
            result.add(data.get(keys[j]));
        }
        return result;
    }

    private void setGridAdapter(List<HashMap<String, Object>> itemData) {
    	// Each row map's three keys are bound by position to the three view ids in
    	// track_grid_item.
    	SimpleAdapter simpleAdapter = new SimpleAdapter(
    			BleSportsApplication.getInstance(), itemData,
                R.layout.track_grid_item, new String[] { ITEM_VALUE, ITEM_UNIT, ITEM_DESC },
                new int[] { R.id.item_num1, R.id.item_unit, R.id.item_desc });
        mGridView.setAdapter(simpleAdapter);
    }

    /**
     * To get all items of trackGrid.
     * 
     * @param entity
     */
    private void generateUnfilterGridData(TrackEntity entity) {
        // The unit labels follow the metric setting each time update runs, so a changed setting
        // shows on the next update.
        int resId = SettingConfig.isMetric() ? R.array.item_unit : R.array.item_unit_imperial;
        SparseArray<String> itemUnits = ResourceUtil.parseStringArray(
                BleSportsApplication.getInstance(), resId);

        HashMap<String, Object> map;
        unfilterGridData.clear();
        for (int i = 0; i < itemDescs.size(); i++) {
            map = new HashMap<String, Object>();
            map.put(ITEM_VALUE, getItemValue(entity, itemDescs.keyAt(i)));
            // Units are paired with descriptions by position i, not by key, so the unit and
            // description arrays must list items in the same order.
            map.put(ITEM_UNIT, itemUnits.valueAt(i));
            map.put(ITEM_DESC, itemDescs.valueAt(i));
            unfilterGridData.put(itemDescs.keyAt(i), map);
        }
        
        // To exclude the values only belong to other types.
        resId = R.array.item_exclude_running;
        // Only cycling and swimming have their own exclusion arrays. Running, hiking and any other
        // type use the running list.
        switch (TrackBiz.parseType(entity.getType())) {
        case TrackConfig.TYPE_CYCLING:
        	resId = R.array.item_exclude_cycling;
        	break;
        case TrackConfig.TYPE_SWIMMING:
        	resId = R.array.item_exclude_swimming;
        	break;
        default:
        	break;
        }
        int[] excludeKeys = this.getResources().getIntArray(resId);
        for (int nKey : excludeKeys) {
        	// Removing a key that is not present does nothing.
        	unfilterGridData.remove(nKey);
        }
    }

    /**
     * Get the TrackValue by value type.
     * 
     * @param entity .
     * @param type .
     * @return .
     */
    private String getItemValue(TrackEntity entity, int type) {
        String ret = "";
        // A null entity shows "--" for every item.
        if (entity == null) {
            ret = "--";
        } else {
            TrackBiz biz = TrackBiz.getInstance();
            switch (type) {
            // The numeric cases append to "", which turns each number into its string form. Keys
            // with no case, such as 6 and 10 to 12, stay empty.
            case 0:
                ret = biz.getWorkoutTimeHHMMSS(entity);
                break;
            case 1:
                ret += TrackBiz.getDistance(entity);
                break;
            case 2:
                ret += TrackBiz.getCalories(entity);
                break;
            case 3:
                ret += biz.getPace(entity);
                break;
            case 4:
                ret += entity.getHrm_avg();
                break;
            case 5:
                ret += entity.getHrm_max();
                break;

            case 7:
                ret += biz.getAvgSpeed(entity);
                break;
            case 8:
                ret += biz.getMaxSpeed(entity);
                break;
            case 9:
                ret += biz.getMinSpeed(entity);
                break;
            case 13:
            case 14:
            	ret += entity.getStep();

            	break;

            case 15:
                // Locale.US keeps a dot as the decimal separator, so a zero altitude prints "0.0"
                // and matches the check below whatever the device locale.
                ret += String.format(Locale.US, "%.1f",biz.getAverageAltitude(entity));
                break;
            case 16:
                ret += biz.getAscent(entity);
                break;
            case 17:
                ret += biz.getDescent(entity);
                break;
            case 18:
            case 20:
            case 22:
            	ret += entity.getCadence_avg();
            	break;
            case 19:
            case 21:
            case 23:
            	ret += entity.getCadence_max();
            	break;
            default:
                break;
            }

            // Only the exact strings "0" (an int zero) and "0.0" (a float zero, or the altitude
            // format) become "--". For example, a step count of 0 is shown as "--".
            if (ret.equals("0") || ret.equals("0.0")) {
                ret = "--";
            }
        }
        return ret;
    }
}
