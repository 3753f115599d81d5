package com.jaltatec.blesports.gps.track;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.gps.IMapAdapter;

import java.util.List;

public interface ITrackMapAdapter extends IMapAdapter {
    
    /**
     * These constants are color resource ids, not ARGB values; resolve them through Resources
     * before drawing.
     */
    int COLOR_CYCLING = R.color.green;

    int COLOR_RUNNING = R.color.red;

    int COLOR_SWIMMING = R.color.blue;

    /**
     * add markers for single sports track (not add point, add marker)
     * @param coordinates
     * @param mode : gps mode
     */
    <T> void addTrackMarks(List<T> coordinates, int mode);

    /**
     * add marks for triathlon (not add point, add marker)
     * @param swim
     * @param cycle
     * @param run
     */
    <T> void addTriathlonMarks(List<T> swim, List<T> cycle, List<T> run);
}
