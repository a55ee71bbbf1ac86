// Stand-in for Google's com.google.android.libraries.places.compat.Place (compiled with the SDK's sources, as no registry serves it)
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
