// Plain stand-in for osmbonuspack routing (not served); see README.
package org.osmdroid.bonuspack.routing;

import android.graphics.Color;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

public abstract class RoadManager {
    /** Extra request parameters, appended as is to the service URL. */
    protected String mOptions = "";

    public abstract Road getRoad(ArrayList<GeoPoint> waypoints);

    /**
     * "latitude,longitude", always with a dot as the decimal separator.
     */
    protected String geoPointAsString(GeoPoint p) {
        return p.getLatitude() + "," + p.getLongitude();
    }

    public static Polyline buildRoadOverlay(Road road) {
        Polyline line = new Polyline();
        line.setColor(Color.BLUE);
        line.setWidth(8);
        line.setPoints(road.mRouteHigh);
        return line;
    }
}
