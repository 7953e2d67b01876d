// Stand-in for the smartlocation library, io.nlopez.smartlocation.SmartLocation (not served here).
// Locations come from android.location.LocationManager (the device's, or Robolectric's shadow of it);
// activity recognition, which needs Google Play services, is never started.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Entry point: {@code SmartLocation.with(context).location().start(listener)}.
 */
public class SmartLocation {

    /** One location provider per context, so that a new start replaces the listener of the last one. */
    private static final Map<Context, LocationControl> CONTROLS = new WeakHashMap<>();

    private final Context mContext;

    private SmartLocation(Context context) {
        mContext = context;
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        synchronized (CONTROLS) {
            LocationControl control = CONTROLS.get(mContext);
            if (control == null) {
                control = new LocationControl(mContext);
                CONTROLS.put(mContext, control);
            }
            return control;
        }
    }

    public ActivityRecognitionControl activityRecognition() {
        return new ActivityRecognitionControl();
    }

    /**
     * Location updates and the last known location, on the network and GPS providers.
     */
    public static class LocationControl implements LocationListener {

        private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

        private final LocationManager mLocationManager;
        private OnLocationUpdatedListener mListener;

        LocationControl(Context context) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        /** Sends the locations of every enabled provider to the listener, on the main thread. */
        public void start(OnLocationUpdatedListener listener) {
            mListener = listener;
            try {
                for (String provider : PROVIDERS) {
                    if (mLocationManager.isProviderEnabled(provider)) {
                        mLocationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                // no location permission: no updates
            }
        }

        /** Ends the location updates and lets the listener go. */
        public void stop() {
            mLocationManager.removeUpdates(this);
            mListener = null;
        }

        /** The newest location the providers know, or null. */
        public Location getLastLocation() {
            Location last = null;
            try {
                for (String provider : mLocationManager.getAllProviders()) {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    if (location != null && (last == null || location.getTime() > last.getTime())) {
                        last = location;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
            return last;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mListener != null) {
                mListener.onLocationUpdated(location);
            }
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
    }

    /**
     * Activity recognition needs Google Play services and is never started here.
     */
    public static class ActivityRecognitionControl {

        public void stop() {
        }
    }
}
