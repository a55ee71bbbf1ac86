// Stand-in for Google's com.google.android.gms.maps.model.LatLng (compiled with the SDK's sources, as no registry serves it)
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
