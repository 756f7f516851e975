/*
 * Caches a device location for the static getters. A provider is chosen from the granted
 * permissions and its last known location is read. If none is known, a listener stores the first
 * update and then unregisters itself. Until any location exists, the getters return 0.
 */
package com.xy.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

final class LocationHelper {

    /**
     * Volatile because the listener callback writes it and the getters may read it from other
     * threads.
     */
    private static volatile Location lastLocation;
    /**
     * Kept in a field so the callback can unregister itself.
     */
    private static LocationListener locationListener;

    @SuppressLint("MissingPermission")
    static void requestLocation() {
        Context context = SDK.getAppContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // Choice order: network with coarse permission, else with fine permission GPS and then
        // passive, only among enabled providers. For example, only fine granted and GPS disabled
        // but passive enabled gives passive; no match returns with nothing cached.
        String provider = null;

        // network always priority
        if (context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED && providers.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        if (provider == null && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                provider = LocationManager.PASSIVE_PROVIDER;
            }
        }

        // get last know location
        if (provider == null) {
            return;
        }

        // A cached fix, if any, is used as is and no listener is registered.
        lastLocation = locationManager.getLastKnownLocation(provider);
        if (lastLocation != null) {
            return;
        }

        // listen location change
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix is stored and updates are removed, so each call that registers a
                // listener yields at most one update.
                lastLocation = location;
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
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
        };

        // Permissions are checked again directly before registering.
        if ((context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED)
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            try {
                // A time and distance of 0 ask for updates as often as possible. Callbacks arrive
                // on the calling thread's Looper, and any exception here is only logged.
                locationManager.requestLocationUpdates(provider, 0L, 0.0F, locationListener);
            } catch (Exception ex) {
                SdkLogger.error("GeoInfo", "init error", ex);
            }
        }
    }

    static double getLatitude() {
        // 0 when no location has been cached yet, and the same holds for the longitude and
        // accuracy getters.
        return lastLocation == null ? 0D : lastLocation.getLatitude();
    }

    static double getLongitude() {
        return lastLocation == null ? 0D : lastLocation.getLongitude();
    }

    static float getAccuracy() {
        return lastLocation == null ? 0F : lastLocation.getAccuracy();
    }
}
