/*
 * Extends the map adapter with placing POI markers and fitting the view to them.
 */
package com.jaltatec.blesports.gps.poi;

import com.jaltatec.blesports.db.PoiEntity;
import com.jaltatec.blesports.gps.IMapAdapter;

public interface IPoiMapAdapter extends IMapAdapter {
    void addPoiMark(PoiEntity poi);

    void adjustMapToFitMarks();

}
