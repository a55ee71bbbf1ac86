// Stand-in for Google's com.google.android.gms.maps.model.Marker (compile-only)
package com.google.android.gms.maps.model;

public final class Marker {
}
