// Stand-in for Google's com.google.android.gms.maps.OnMapReadyCallback (compiled with the SDK's sources, as no registry serves it)
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
