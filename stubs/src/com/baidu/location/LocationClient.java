// Plain stand-in for the Baidu location SDK (not served); see README.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gets fixes from Android's GPS and network providers and hands them to the registered
 * listeners on the main thread, while started.
 */
public class LocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /** A last known fix younger than this is delivered at once on start. */
    private static final long RECENT_MS = 2 * 60 * 1000;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updateListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started || locationManager == null) {
            return;
        }
        started = true;
        final Location last = getLastKnownLocation();
        if (last != null && System.currentTimeMillis() - last.getTime() < RECENT_MS) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(last);
                }
            });
        }
        for (String provider : PROVIDERS) {
            try {
                // A scan span of 0 here asks Android for updates as often as they come, while the
                // Baidu SDK takes 0, or any span under 1000 ms, to mean a single fix.
                locationManager.requestLocationUpdates(provider, Math.max(0, option.scanSpan), 0,
                        updateListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or the device lacks this provider
            }
        }
    }

    public void stop() {
        started = false;
        if (locationManager != null) {
            locationManager.removeUpdates(updateListener);
        }
    }

    /** Hands the newest last known fix to the listeners, if started. */
    public void requestLocation() {
        final Location last = started ? getLastKnownLocation() : null;
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(last);
                }
            });
        }
    }

    private Location getLastKnownLocation() {
        Location best = null;
        for (String provider : PROVIDERS) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or the device lacks this provider
            }
        }
        return best;
    }

    /** Runs on the main thread; the address, if wanted, is looked up on a worker thread first. */
    private void deliver(final Location location) {
        if (!started) {
            return;
        }
        if (!option.isNeedAddress || !Geocoder.isPresent()) {
            notifyListeners(location, null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = lookUpAddress(location);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(location, address);
                    }
                });
            }
        }).start();
    }

    private String lookUpAddress(Location location) {
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                return addresses.get(0).getAddressLine(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            // no network or no geocoder service
        }
        return null;
    }

    private void notifyListeners(Location location, String address) {
        if (!started) {
            return;
        }
        LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
        // Any coordinate type but "bd09ll", including none set, gives raw GPS coordinates in this
        // stub, whereas the Baidu SDK defaults to gcj02.
        if ("bd09ll".equals(option.coorType)) {
            point = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(point).convert();
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        BDLocation bdLocation = new BDLocation(point.latitude, point.longitude,
                location.hasAccuracy() ? location.getAccuracy() : 0, time, address);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            if (started) {
                listener.onReceiveLocation(bdLocation);
            }
        }
    }
}
