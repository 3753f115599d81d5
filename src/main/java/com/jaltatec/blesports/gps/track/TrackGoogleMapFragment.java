/*
 * Draws recorded tracks on an osmdroid MapView inside a fragment built by newInstance with a map
 * type. addTrackMarks draws one polyline coloured by track mode and adds start and end markers. It
 * then passes the marker positions plus sampled track points to the base class's zoomToSpan, so
 * the view fits the route. addTriathlonMarks draws each leg in its own colour and places the
 * markers at the first and last point of the legs joined in swim, cycle, run order. Overlays are
 * only added to mapView here; none are removed.
 */
package com.jaltatec.blesports.gps.track;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.gps.GoogleMapFragmentBase;
import com.jaltatec.blesports.gps.IMapAdapter;
import com.jaltatec.blesports.gps.MapUtil;
import com.jaltatec.library.utils.zhy.L;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;

public class TrackGoogleMapFragment extends GoogleMapFragmentBase implements ITrackMapAdapter {

    /**
     * The map type is set before the fragment is attached; the fragment is not shown until the
     * caller adds it.
     */
    public static TrackGoogleMapFragment newInstance(IMapAdapter.EMapType mapType) {
        L.c();
        TrackGoogleMapFragment frag = new TrackGoogleMapFragment();
        frag.setMapType(mapType);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.track_google_map_fragment, container, false);
    }

    /**
     * @param root must not be null
     */
    @Override
    protected MapView getMapView(View root) {
        // The view with id map in track_google_map_fragment must be an osmdroid MapView, or the
        // cast throws ClassCastException.
        return (MapView) root.findViewById(R.id.map);
    }

    @Override
    public <T> void addTrackMarks(List<T> trackPoints, int trackMode) {
        // The cast is unchecked, so callers must pass GeoPoint elements; a wrong element type only
        // fails when a point is used. The list must not be null, since size() is called on it.
        List<GeoPoint> points = (List<GeoPoint>) trackPoints;

        Polyline trackOverlay = new Polyline();
        trackOverlay.setColor(TrackBiz.getTrackColor(trackMode));
        trackOverlay.setPoints(points);
        this.mapView.getOverlays().add(trackOverlay);

        List<GeoPoint> boundPoints = new ArrayList<GeoPoint>();
        if (points.size() > 0) {
            // One point gets only the start marker; the end marker needs at least two points, so
            // the same point is never marked twice.
            Marker startMark = MapUtil.createOsmMark(this.getActivity(), points.get(0), R.drawable.icon_marka, this.mapView);
            this.mapView.getOverlays().add(startMark);
            boundPoints.add(startMark.getPosition());
        }

        if (points.size() > 1) {
            Marker endMark = MapUtil.createOsmMark(this.getActivity(), points.get(points.size() - 1), R.drawable.icon_markb, this.mapView);
            this.mapView.getOverlays().add(endMark);
            boundPoints.add(endMark.getPosition());
        }

        // For later on Zoom/Pan the whole span track map.
        int count = 0;
        // Samples up to 10 points spread evenly across the whole track.
        int step = Math.max(1, (points.size() + MAX_BOUNDING_POINTS - 1) / MAX_BOUNDING_POINTS);
        // step is the size divided by MAX_BOUNDING_POINTS, rounded up, with a minimum of 1. With
        // 25 points and a limit of 10, step is (25+9)/10 = 3, which adds indices 3, 6, …, 24,
        // eight points. Index 0 is skipped because the start marker already covers it.
        for (int i = step; i < points.size(); i += step) {
            boundPoints.add(points.get(i));
            count++;
            if (count >= MAX_BOUNDING_POINTS) {
                break;
            }
        }

        // boundPoints holds the marker positions first, then the samples. It is empty only when
        // the track has no points.
        this.zoomToSpan(boundPoints);
    }

    @Override
    public <T> void addTriathlonMarks(List<T> swimPoints, List<T> cyclePoints, List<T> runPoints) {
        List<GeoPoint> swimPts = (List<GeoPoint>) swimPoints;
        List<GeoPoint> cyclePts = (List<GeoPoint>) cyclePoints;
        List<GeoPoint> runPts = (List<GeoPoint>) runPoints;

        // A leg with a single point draws no line but still joins allPts below, so it can still
        // get a marker and take part in the zoom.
        if (swimPts != null && swimPts.size() > 1) {
            Polyline trackOverlay = new Polyline();
            trackOverlay.setColor(this.getResources().getColor(R.color.blue));
            trackOverlay.setPoints(swimPts);
            this.mapView.getOverlays().add(trackOverlay);
        }

        if (cyclePts != null && cyclePts.size() > 1) {
            Polyline trackOverlay = new Polyline();
            trackOverlay.setColor(this.getResources().getColor(R.color.green));
            trackOverlay.setPoints(cyclePts);
            this.mapView.getOverlays().add(trackOverlay);
        }

        if (runPts != null && runPts.size() > 1) {
            Polyline trackOverlay = new Polyline();
            trackOverlay.setColor(this.getResources().getColor(R.color.red));
            trackOverlay.setPoints(runPts);
            this.mapView.getOverlays().add(trackOverlay);
        }

        List<GeoPoint> boundPoints = new ArrayList<GeoPoint>();

        List<GeoPoint> allPts = new ArrayList<GeoPoint>();
        if (swimPts != null) {
            allPts.addAll(swimPts);
        }
        if (cyclePts != null) {
            allPts.addAll(cyclePts);
        }
        if (runPts != null) {
            allPts.addAll(runPts);
        }
        // The start marker goes on the first point of the first non-null leg, normally the swim
        // leg. The end marker goes on the last point of the last non-null leg.
        if (allPts.size() > 0) {
            Marker startMark = MapUtil.createOsmMark(this.getActivity(), allPts.get(0), R.drawable.icon_marka, this.mapView);
            this.mapView.getOverlays().add(startMark);
            boundPoints.add(startMark.getPosition());
        }

        if (allPts.size() > 1) {
            Marker endMark = MapUtil.createOsmMark(this.getActivity(), allPts.get(allPts.size()-1), R.drawable.icon_markb, this.mapView);
            this.mapView.getOverlays().add(endMark);
            boundPoints.add(endMark.getPosition());
        }

        // For later on Zoom/Pan the whole span track map.
        int span = Math.max(allPts.size() / 10, 1);
        // Unlike addTrackMarks, there is no cap here: span is the size divided by 10, rounded
        // down, with a minimum of 1. 25 points give span 2 and add indices 2 to 24, twelve points.
        // 19 points give span 1 and add all but the first, eighteen points.
        for (int i = span; i < allPts.size(); i += span) {
            boundPoints.add(allPts.get(i));
        }

        zoomToSpan(boundPoints);
    }
}
