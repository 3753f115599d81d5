/*
 * Shows every map type as an icon-and-title cell in a single-choice grid dialog, pre-checks the
 * current type, and reports the tapped type to the host activity through OnMapSelectedListener.
 * getInstance stores the current type both in a field and in the arguments bundle, and
 * onCreateDialog reads it back from the bundle when the field is null, as it is after the system
 * recreates the fragment. onAttach must have run before any click, since the click handler calls
 * the listener that onAttach sets.
 */
package com.jaltatec.blesports.gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.jaltatec.blesports.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectMapFragment extends DialogFragment {

    private static final String ITEM_IMAGE = "image";
    private static final String ITEM_TITLE = "title";
    private static final String ITEM_TYPE = "type";
    private static final String ARG_SELECTED_MAP_TYPE = "selected_map_type";
    /**
     * Set directly by getInstance; null on a recreated instance until onCreateDialog restores it
     * from the arguments, and must be non-null by the time the grid is checked.
     */
    private IMapAdapter.EMapType selectedMapType;
    private OnMapSelectedListener mListener;

    public interface OnMapSelectedListener {
        void onMapSelected(IMapAdapter.EMapType eMapType);
    }

    public SelectMapFragment() {
    }

    /**
     * Use this instead of the empty constructor, because only this path fills the arguments that
     * survive recreation.
     */
    public static SelectMapFragment getInstance(IMapAdapter.EMapType selectedMapType) {
        SelectMapFragment selectMapFragment = new SelectMapFragment();
        selectMapFragment.selectedMapType = selectedMapType;
        Bundle args = new Bundle();
        args.putSerializable(ARG_SELECTED_MAP_TYPE, selectedMapType);
        selectMapFragment.setArguments(args);
        return selectMapFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity itself is the listener, so any activity showing this dialog must
            // implement OnMapSelectedListener or attaching fails with this rethrown
            // ClassCastException.
            mListener = (OnMapSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMapSelectedListener");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.select_map_fragment, null);
        GridView gridView = (GridView) view.findViewById(R.id.gridview_select_map);

        // Cells follow EMapType.values() order, so grid position n is the nth constant; the click
        // handler depends on this to map a position back to its type.
        final List<HashMap<String, Object>> items = new ArrayList<>();
        for (IMapAdapter.EMapType type : IMapAdapter.EMapType.values()) {
            HashMap<String, Object> map = new HashMap<>();
            map.put(ITEM_IMAGE, type.getDrawableResId());
            map.put(ITEM_TITLE, type.getDescription());
            map.put(ITEM_TYPE, type);
            items.add(map);
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), items,
                R.layout.select_map_grid_item, new String[]{ITEM_IMAGE, ITEM_TITLE}, new int[]{
                R.id.select_map_icon, R.id.select_map_title});
        gridView.setAdapter(adapter);
        gridView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (selectedMapType == null && getArguments() != null) {
            selectedMapType = (IMapAdapter.EMapType) getArguments().getSerializable(ARG_SELECTED_MAP_TYPE);
        }
        // The type's getValue() is used as the grid position, which picks the right cell only
        // while each value equals the constant's place in values(), e.g. the third constant having
        // value 2.
        gridView.setItemChecked(selectedMapType.getValue(), true);
        final AlertDialog dialog = builder.setView(view)
                .create();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                    long id) {
                                                // The dialog closes before the listener runs, so the
                                                // listener sees the dialog already dismissed.
                                                dialog.dismiss();
                                                // position indexes the same list the adapter shows,
                                                // so this entry's ITEM_TYPE is the tapped type.
                                                HashMap<String, Object> map = items.get(position);
                                                mListener.onMapSelected(
                                                        (IMapAdapter.EMapType) map.get(ITEM_TYPE));
                                            }
                                        }
        );
        return dialog;
    }
}
