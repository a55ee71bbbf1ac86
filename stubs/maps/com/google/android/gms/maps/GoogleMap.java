// Stand-in for Google's com.google.android.gms.maps.GoogleMap (compiled with the SDK's sources, as no registry serves it)
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public CameraUpdate camera;
    public final List<MarkerOptions> markers = new ArrayList<>();

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options);
        return new Marker();
    }
}
