// Stand-in for Google's com.google.android.gms.maps.OnMapReadyCallback (compile-only)
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
