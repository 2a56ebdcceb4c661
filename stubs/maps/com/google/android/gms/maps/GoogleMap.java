/*
 * Stand-in for Google Maps (Play Services), which is not served here: a map that keeps its markers
 * and camera and shows as a plain view. Only the members that the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** What the map holds and shows; a user's tap on a marker or the map goes to the listeners. */
    public final List<Marker> markers = new ArrayList<Marker>();
    public LatLng cameraTarget = new LatLng(0, 0);
    public float cameraZoom = 2;
    public OnMarkerClickListener markerClickListener = null;
    public OnMapClickListener mapClickListener = null;

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            cameraTarget = update.bounds.getCenter();
        }
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Unlike Google Maps, the move is instant and onFinish runs before this returns.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }
}
