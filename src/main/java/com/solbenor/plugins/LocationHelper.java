/*
 * Hands back a single latitude and longitude through LocationCallback. A cached fix is delivered
 * at once on the calling thread; otherwise a one-shot update is delivered later on the main
 * looper. Each instance wraps the LocationManager of the context given to get.
 * isLocationServiceEnabled instead reads the service from GameActivity's current activity, so it
 * needs that activity created first. Security and argument errors are only logged, and the
 * callback is then not called.
 */
package com.solbenor.plugins;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import androidx.core.location.LocationListenerCompat;

import com.solbenor.plugins.ui.GameActivity;

// Gives one location fix: the last known one (GPS, then network), else the next update.
public class LocationHelper {

    public interface LocationCallback {
        void onLocation(double lat, double lng);
    }

    private final LocationManager locationManager;

    private LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationHelper get(Context context) {
        return new LocationHelper(context);
    }

    public static boolean isLocationServiceEnabled() {
        LocationManager lm = (LocationManager) GameActivity.activity().getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @SuppressLint("MissingPermission")
    public void requestLocation(final LocationCallback callback) {
        try {
            // Cached fixes are taken in this order without comparing their age. A GPS fix wins
            // even if a network fix exists, and the callback runs before requestLocation returns.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null) {
                    callback.onLocation(last.getLatitude(), last.getLongitude());
                    return;
                }
            }
            // The network provider is chosen whenever GPS is off, whether or not the network
            // provider is enabled.
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Zero minimum time and distance ask for the first fix as soon as the provider has
            // one.
            locationManager.requestLocationUpdates(provider, 0L, 0f, new LocationListenerCompat() {
                @Override
                public void onLocationChanged(Location location) {
                    // Unregistering before the callback makes this a one-shot listener, so later
                    // fixes from the same provider are not delivered.
                    locationManager.removeUpdates(this);
                    callback.onLocation(location.getLatitude(), location.getLongitude());
                }
            }, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e("LocationHelper", "requestLocation failed: " + e.getMessage());
        }
    }
}
