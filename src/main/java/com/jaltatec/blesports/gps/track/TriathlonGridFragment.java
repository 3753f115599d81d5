/*
 * Shows workout time, distance and calories for swim, cycle, run and their total as three rows in
 * a GridView. newInstance stores the touch listener and retains the fragment; onViewCreated then
 * calls initGrid, which finds the grid, attaches the listener and loads the description strings.
 * update needs both mGridView and itemDescs, so it only works after initGrid has run. Each update
 * builds a summed TrackEntity, picks metric or imperial unit strings from SettingConfig, and binds
 * one map per row through a new SimpleAdapter.
 */
package com.jaltatec.blesports.gps.track;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.TrackEntity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.utils.ResourceUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 显示三项数据
 */
public class TriathlonGridFragment extends Fragment {
    private static final String ITEM_DESC = "ItemDesc";
    private static final String ITEM_UNIT = "ItemUnit";
    private static final String ITEM_NUM_SWIM = "ItemNumSwim";
    private static final String ITEM_NUM_CYCLE = "ItemNumCycle";
    private static final String ITEM_NUM_RUN = "ItemNumRun";
    private static final String ITEM_NUM_TRI = "ItemNumTri";

    private GridView mGridView;

    /**
     * Kept as a plain field rather than in arguments; setRetainInstance(true) keeps this fragment
     * object, and so the field, across activity recreation.
     */
    private View.OnTouchListener onTouchListener;

    public static TriathlonGridFragment newInstance(View.OnTouchListener onTouchListener) {
        L.c();
        final TriathlonGridFragment fragment = new TriathlonGridFragment();
        fragment.onTouchListener = onTouchListener;
        fragment.setRetainInstance(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.triathlon_grid, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGrid(view);
    }

    public void initGrid(View root) {
        mGridView = (GridView) root.findViewById(R.id.gridview);
        // A ColorDrawable of 0 is fully transparent, so a selected cell shows no highlight.
        mGridView.setSelector(new ColorDrawable(0)); // 选中时，没有背景颜色
        mGridView.setOnTouchListener(onTouchListener);

        // Loaded once and reused by every update; calling update before this would read a null
        // array.
        itemDescs = ResourceUtil.parseStringArray(root.getContext(), R.array.item_desc); // for init
    }

    private SparseArray<String> itemDescs;
    public void update(TrackEntity swim, TrackEntity cycle, TrackEntity run) {
        TrackEntity tri = getTriathlon(swim, cycle, run);

        int arrayId = R.array.item_unit;
        if (!SettingConfig.isMetric())
            arrayId = R.array.item_unit_imperial;
        SparseArray<String> itemUnits = ResourceUtil.parseStringArray(getActivity(), arrayId);

        // Keys 0, 1 and 2 pick time, distance and calories in getItemValue; the loop index also
        // selects unit and description via valueAt, so both string arrays need at least three
        // entries in that order.
        int[] itemKeys = {0, 1, 2};

        List<HashMap<String, Object>> data = new ArrayList<>(itemKeys.length);

        for (int i = 0; i < itemKeys.length; ++i) {
            int key = itemKeys[i];
            HashMap<String, Object> item = new HashMap<>();
            item.put(ITEM_NUM_SWIM, getItemValue(swim, key));
            item.put(ITEM_NUM_CYCLE, getItemValue(cycle, key));
            item.put(ITEM_NUM_RUN, getItemValue(run, key));
            item.put(ITEM_NUM_TRI, getItemValue(tri, key));
            // valueAt goes by position in the SparseArray's key order, not by the key itself.
            item.put(ITEM_UNIT, itemUnits.valueAt(i));
            item.put(ITEM_DESC, itemDescs.valueAt(i));

            data.add(item);
        }

        SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(), data, R.layout.triathlon_grid_item,
                new String[]{ITEM_NUM_SWIM, ITEM_NUM_CYCLE, ITEM_NUM_RUN, ITEM_NUM_TRI, ITEM_UNIT, ITEM_DESC},
                new int[]{R.id.item_num_swim, R.id.item_num_cycle, R.id.item_num_run, R.id.item_num_tri, R.id.item_unit, R.id.item_desc});

        mGridView.setAdapter(simpleAdapter);
    }

    /**
     * Sums active seconds, meters and kcal, counting a null leg as 0; for example swim 100 s,
     * cycle 200 s and no run give 300 s. Other fields keep their defaults.
     */
    @NonNull
    private TrackEntity getTriathlon(TrackEntity swim, TrackEntity cycle, TrackEntity run) {
        TrackEntity tri = new TrackEntity();
        tri.setActive_sec(getSecond(swim) + getSecond(cycle) + getSecond(run));
        tri.setMeter(getMeter(swim) + getMeter(cycle) + getMeter(run));
        tri.setKcal(getKcal(swim) + getKcal(cycle) + getKcal(run));
        return tri;
    }

    private int getSecond(TrackEntity entity) {
        return entity == null ? 0 : entity.getActive_sec();
    }

    private int getMeter(TrackEntity entity) {
        return entity == null ? 0 : entity.getMeter();
    }

    private int getKcal(TrackEntity entity) {
        return entity == null ? 0 : entity.getKcal();
    }

    /**
     * A null entity shows "--". For keys 1 and 2, appending to "" turns whatever TrackBiz returns
     * into a string; a key outside 0 to 2 leaves "".
     */
    private String getItemValue(TrackEntity entity, int itemKey) {
        String ret = "";
        if (null == entity)
            ret = "--";
        else {
            switch (itemKey) {
                case 0: // workTime
                    ret = TrackBiz.getWorkoutTime(entity);
                    break;
                case 1: // distance
                    ret += TrackBiz.getDistance(entity);
                    break;
                case 2: // kcal
                    ret += TrackBiz.getCalories(entity);
                    break;
            }
            // Zero results also show as "--", e.g. a distance of 0.0 becomes "0.0" and then "--";
            // an empty string does not match and stays blank.
            if (ret.equals("0") || ret.equals("0.0"))
                ret = "--";
        }

        return ret;
    }
}
