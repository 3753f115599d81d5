/*
 * Shows Google raster tiles in an osmdroid MapView for the shared map-fragment base and forwards
 * map taps and marker clicks to fragmentListener as Baidu LatLng values. Which tile hosts are used
 * depends on the static domain, shared by every instance. initMap and initDomain resolve it in the
 * background through MapUtil.pickGoogleServerTask, and tiles use the CN URLs until it resolves to
 * COM. initMap runs from onViewCreated before any other map call, and onDestroyView nulls mapView,
 * which the delayed callbacks check.
 */
package com.jaltatec.blesports.gps;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;

import bolts.Continuation;
import bolts.Task;

import com.baidu.mapapi.model.LatLng;
import com.jaltatec.blesports.TitleBarActivity;
import com.jaltatec.library.utils.zhy.L;

import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * Google地图Fragment基类，使用osm来展示
 */
public abstract class GoogleMapFragmentBase extends MapFragmentBase implements MapEventsReceiver, Marker.OnMarkerClickListener {
    protected MapView mapView;

    protected static MapUtil.GoogleDomain domain;

    protected MapEventsOverlay mapEventsOverlay;

    protected abstract MapView getMapView(View rootView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the user agent sent with tile requests and allows five parallel tile downloads,
        // before any map view starts loading tiles.
        OpenStreetMapTileProviderConstants.setUserAgentValue("com.jaltatec.blesports");
        org.osmdroid.config.Configuration.getInstance().setTileDownloadThreads((short) 5);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initMap(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulling the field after detaching lets the deferred callbacks in initMap and zoomToSpan
        // see that the view is gone.
        mapView.onDetach();//tear down
        mapView = null;
    }

    protected void initMap(View rootView) {
        mapView = getMapView(rootView);

        TilesOverlay tilesOverlay = mapView.getOverlayManager().getTilesOverlay();
        // Triples the number of extra tiles the overlay may cache beyond those on screen.
        tilesOverlay.setOvershootTileCache(tilesOverlay.getOvershootTileCache() * 3);
        GoogleTileSource.TileType tileType;
        // mapType is inherited. Only the three Google types are accepted, and any other value
        // throws.
        switch (mapType) {
            case GOOGLE_NORMAL:
                tileType= GoogleTileSource.TileType.PATH;
                break;
            case GOOGLE_SATELLITE:
                tileType= GoogleTileSource.TileType.SATELLITE;
                break;
            case GOOGLE_TERRAIN:
                tileType= GoogleTileSource.TileType.TERRAIN;
                break;
            default:
                throw new IllegalArgumentException("google map have not type:"+ mapType);
        }
        // Tiles start loading immediately from the current domain's URLs, which are the CN set
        // while the domain is null or NA.
        mapView.setTileSource(new GoogleTileSource(tileType, getTileBaseUrls(domain)));

        // When the domain is unknown, a server is picked in the background and the tile source is
        // rebuilt on the UI thread with the same tile type. mapView may be null by then if the
        // view was destroyed.
        if(domain ==null || domain == MapUtil.GoogleDomain.NA) {
            final GoogleTileSource.TileType type=tileType;
            Task<MapUtil.GoogleDomain> task= MapUtil.pickGoogleServerTask();
            task.onSuccess(new Continuation<MapUtil.GoogleDomain, Void>() {
                @Override
                public Void then(Task<MapUtil.GoogleDomain> task) throws Exception {
                    domain=task.getResult();
                    if (mapView != null) {
                        mapView.setTileSource(new GoogleTileSource(type, getTileBaseUrls(domain)));
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);

        mapEventsOverlay = new MapEventsOverlay(this);
        // Placed at index 0 so it lies beneath overlays added later. clearMap puts it back after
        // wiping the list.
        mapView.getOverlays().add(0, mapEventsOverlay);

    }

    public static void initDomain(){
        // Marks the domain as unknown first, so maps built before the pick finishes use CN tiles
        // and start their own pick.
        domain = MapUtil.GoogleDomain.NA;
        Task<MapUtil.GoogleDomain> task= MapUtil.pickGoogleServerTask();
        task.onSuccess(new Continuation<MapUtil.GoogleDomain, Void>() {
            @Override
            public Void then(Task<MapUtil.GoogleDomain> task) throws Exception {
                domain = task.getResult();
                return null;
            }
        });
    }

    private String[] getTileBaseUrls(MapUtil.GoogleDomain domain) {
        // Only COM selects the .com hosts. Null, NA and any other value use the CN hosts.
        return (domain == MapUtil.GoogleDomain.COM) ? GoogleTileSource.BASE_URLS_COM : GoogleTileSource.BASE_URLS_CN;
    }

    @Override
    public void setMyLocation() {
        L.c();

        //We use the new osmdroid GpsMyLocationProvider
        GpsMyLocationProvider prov = new GpsMyLocationProvider(getActivity());

        // Adds the network provider alongside GPS. Each call adds another overlay, and clearMap
        // removes them all.
        prov.addLocationSource("network");

        MyLocationNewOverlay iMyLocationOverlay = new MyLocationNewOverlay(prov, mapView);
        if (L.isDebug) {
            L.e("isMyLocationEnabled=%s", iMyLocationOverlay.isMyLocationEnabled());
        }
        mapView.getOverlays().add(iMyLocationOverlay);
        iMyLocationOverlay.enableMyLocation();
    }

    @Override
    public void changeMapType(IMapAdapter.EMapType mapType) {
        GoogleTileSource.TileType tileType;
        switch (mapType) {
            case GOOGLE_NORMAL:
                tileType= GoogleTileSource.TileType.PATH;
                break;
            case GOOGLE_SATELLITE:
                tileType= GoogleTileSource.TileType.SATELLITE;
                break;
            case GOOGLE_TERRAIN:
                tileType= GoogleTileSource.TileType.TERRAIN;
                break;
            default:
                throw new IllegalStateException("google map not have type:"+mapType);
        }
        mapView.setTileSource(new GoogleTileSource(tileType, getTileBaseUrls(domain)));
    }

    @Override
    public View getPopupView(int resId) {
        // The callbacks are empty; only the window's view is used. showPopupView expects this
        // window as that view's tag.
        InfoWindow poiInfoWindow = new InfoWindow(resId, mapView) {
            @Override public void onOpen(Object o) {
            }

            @Override public void onClose() {
            }
        };
        return poiInfoWindow.getView();
    }

    @Override
    public void showPopupView(View view, LatLng point) {
        InfoWindow iw= (InfoWindow) view.getTag();
        // Opens with no owner object, anchored at the point with no pixel offset.
        iw.open(null, new GeoPoint(point.latitude, point.longitude), 0, 0);
    }

    @Override
    public void hidePopupOnMap() {
        InfoWindow.closeAllInfoWindowsOn(mapView);
    }


    @Override
    public void share() {
        MapUtil.takeOsmScreenShotAndShare((TitleBarActivity) getActivity());
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
        if (L.isDebug) {
            L.d("geoPoint=%s", geoPoint);
        }
        // Returning true marks the tap as handled, while longPressHelper returns false and leaves
        // long presses unhandled.
        fragmentListener.onMapClick(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
        return true;
    }

    @Override
    public boolean longPressHelper(GeoPoint geoPoint) {
        if (L.isDebug) {
            L.d("geoPoint=%s", geoPoint);
        }
        return false;
    }

    @Override
    public boolean onMarkerClick(Marker marker, MapView mapView) {
        if (L.isDebug) {
            L.d("marker=%s", marker);
        }
        // The listener gets whatever object was attached to the marker. Returning true stops the
        // marker's default click handling.
        fragmentListener.onMarkerClick(marker.getRelatedObject());
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        mapView.setVisibility(visibility);
    }

    @Override
    public void clearMap() {
        //清除地图内容
        mapView.getOverlays().clear();
        // Clearing removes markers, lines and location overlays too. Re-adding the events overlay
        // keeps taps reaching singleTapConfirmedHelper.
        mapView.getOverlays().add(mapEventsOverlay);
        mapView.invalidate();
    }

    @Override
    public <T> void zoomToSpan(List<T> pointsArray) {
        L.c();
        // Unchecked cast: the elements must be GeoPoint, or reading them throws
        // ClassCastException.
        List<GeoPoint> points = (List<GeoPoint>) pointsArray;
        if (L.isDebug && points != null) {
            L.d("mark points size=%d", points.size());
        }
        if (points == null || points.size() == 0) {
            if (L.isDebug) {
                L.w("mark points is null or size=0");
            }
            return;
        }
        IMapController mapController = mapView.getController();
        if (points.size() == 1) {
            // A single point has no span, so the map is centred on it at fixed zoom level 10.
            mapController.setZoom(10);
            mapController.setCenter(points.get(0));
        } else {
            final BoundingBox bound = BoundingBox.fromGeoPoints(points);
            // The bounding-box zoom runs 500 ms later on the calling thread's looper. The null
            // check covers the view being destroyed in the meantime.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (mapView != null) {
                        mapView.zoomToBoundingBox(bound, false);
                    }
                }
            }, 500);
        }
    }

    public static void cleanDomain(){
        // Resetting to null makes the next initMap pick a server again.
        domain = null;
    }
}
