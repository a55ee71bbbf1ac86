// Stand-in for Google's com.google.android.gms.maps.model.MarkerOptions (compiled with the SDK's sources, as no registry serves it)
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
