// Plain stand-in for osmbonuspack routing (not served); see README.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

/**
 * Stand-in without network access: getRoad returns the straight path through the waypoints.
 * getUrl builds the Directions request a networked manager would send.
 */
public class GoogleRoadManager extends RoadManager {
    private static final String SERVICE = "https://maps.googleapis.com/maps/api/directions/xml?";

    protected String getUrl(ArrayList<GeoPoint> waypoints, boolean getAlternates) {
        StringBuilder url = new StringBuilder(SERVICE);
        int last = waypoints.size() - 1;
        url.append("origin=").append(geoPointAsString(waypoints.get(0)));
        url.append("&destination=").append(geoPointAsString(waypoints.get(last)));
        for (int i = 1; i < last; i++) {
            url.append(i == 1 ? "&waypoints=" : "%7C").append(geoPointAsString(waypoints.get(i)));
        }
        url.append("&alternatives=").append(getAlternates);
        url.append(mOptions);
        return url.toString();
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        return new Road(waypoints);
    }
}
