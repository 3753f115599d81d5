/*
 * Builds Google Directions XML request URLs for osmdroid's GoogleRoadManager against a settable
 * endpoint, defaulting to the CN host.
 */
package com.jaltatec.blesports.gps;

import java.util.ArrayList;
import java.util.Locale;

import org.osmdroid.bonuspack.routing.GoogleRoadManager;
import org.osmdroid.util.GeoPoint;

/**
 * osm默认路由的Google所属分区，该类在此基础上进行扩展
 */
public class GoogleRoadManagerExt extends GoogleRoadManager {
    public static final String GOOGLE_DIRECTIONS_SERVICE_COM =
            "http://maps.googleapis.com/maps/api/directions/xml?";

    public static final String GOOGLE_DIRECTIONS_SERVICE_CN =
            "http://maps.google.cn/maps/api/directions/xml?";

    private String serviceUrl;

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    @Override
    protected String getUrl(ArrayList<GeoPoint> waypoints, boolean getAlternates) {
        // The default is stored only when no URL was set, so setServiceUrl can still replace it
        // later.
        if (serviceUrl == null) serviceUrl = GOOGLE_DIRECTIONS_SERVICE_CN;
        StringBuilder urlString = new StringBuilder(serviceUrl);
        urlString.append("origin=");
        // At least one waypoint is required. For four points, p0 is the origin, p3 the
        // destination, and "&waypoints=p1%7Cp2" follows. With two points, no waypoints parameter
        // is written.
        GeoPoint p = waypoints.get(0);
        urlString.append(geoPointAsString(p));
        urlString.append("&destination=");
        int last = waypoints.size()-1;
        p = waypoints.get(last);
        urlString.append(geoPointAsString(p));
        for (int i=1; i<last; i++){
            if (i==1)
                urlString.append("&waypoints=");
            else
                urlString.append("%7C"); //pipe symbol
            p = waypoints.get(i);
            urlString.append(geoPointAsString(p));
        }
        urlString.append("&alternatives=" + (getAlternates ? "true" : "false"));
        urlString.append("&units=metric");
        Locale locale = Locale.getDefault();
        // The language follows the device's default locale. The inherited mOptions is appended
        // last, as is.
        urlString.append("&language="+locale.getLanguage());
        urlString.append(mOptions);
        return urlString.toString();
    }
}
