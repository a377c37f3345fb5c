// Stand-in for Google Play services: the fused location API, here served by the platform's
// LocationManager (GPS provider), whose fixes a run or a test sets.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final HashMap<LocationListener, android.location.LocationListener> requests = new HashMap<>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        }

        @SuppressWarnings("MissingPermission")
        public Location getLastLocation(GoogleApiClient client) {
            // Reads the platform's last GPS fix, not a fused location from Play services.
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        @SuppressWarnings("MissingPermission")
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platform = new android.location.LocationListener() {
                int left = request.numUpdates;

                @Override
                public void onLocationChanged(Location location) {
                    if (--left == 0) removeLocationUpdates(client, listener);
                    listener.onLocationChanged(location);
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
            requests.put(listener, platform);
            // Priority and the regular interval are ignored here; the fastest interval and the
            // displacement become the GPS provider's minimum time and distance.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.fastestInterval,
                    request.smallestDisplacement, platform, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platform = requests.remove(listener);
            if (platform != null) manager(client).removeUpdates(platform);
        }
    }
}
