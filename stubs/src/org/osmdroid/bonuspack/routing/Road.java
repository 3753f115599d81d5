// Plain stand-in for osmbonuspack routing (not served); see README.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * A route: its status, its length in km and its shape.
 */
public class Road {
    public static final int STATUS_INVALID = -1;
    public static final int STATUS_OK = 0;

    public int mStatus;
    /** Length in km. */
    public double mLength;
    public ArrayList<GeoPoint> mRouteHigh;

    /**
     * The straight path through the waypoints, in order. Without waypoints the road is invalid.
     */
    public Road(ArrayList<GeoPoint> waypoints) {
        mRouteHigh = new ArrayList<GeoPoint>(waypoints);
        mStatus = waypoints.isEmpty() ? STATUS_INVALID : STATUS_OK;
        int meters = 0;
        for (int i = 1; i < waypoints.size(); i++) {
            meters += waypoints.get(i - 1).distanceTo(waypoints.get(i));
        }
        mLength = meters / 1000.0;
    }
}
