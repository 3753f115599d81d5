package com.jaltatec.blesports.gps.track;

import android.view.View;

import com.jaltatec.library.utils.zhy.L;

/**
 * The grid of a track with laps: the whole track ("all laps") or the lap picked in the lap
 * spinner, with the items of TrackGridFragment.
 */
public class LapGridFragment extends TrackGridFragment {

    public static LapGridFragment newInstance(View.OnTouchListener onTouchListener) {
        L.c();
        LapGridFragment frag = new LapGridFragment();
        frag.onTouchListener = onTouchListener;
        frag.setRetainInstance(true);
        return frag;
    }
}
