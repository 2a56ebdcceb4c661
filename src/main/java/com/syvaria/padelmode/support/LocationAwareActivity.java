/*
 * Asks for GPS fixes each time the screen resumes and stops when it pauses, so fixes reach
 * onLocationChanged only while the screen is in front; subclasses override that empty method.
 */
package com.syvaria.padelmode.support;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * A screen that hears the device's location while it runs (needs the location permission; without
 * it no update comes).
 */
public class LocationAwareActivity extends ACBaseActivity implements LocationListener {

    @Override
    protected void onResume() {
        super.onResume();
        try {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // At most one update per 10000 ms and per 10 metres moved.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
        } catch (SecurityException | IllegalArgumentException e) {
            // Covers a missing permission or a missing GPS provider; the screen then runs without
            // location.
            log("No location updates: " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
    }
}
