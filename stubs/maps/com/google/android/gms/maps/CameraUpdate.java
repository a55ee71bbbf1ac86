// Stand-in for Google's com.google.android.gms.maps.CameraUpdate (compiled with the SDK's sources, as no registry serves it)
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    public final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
