// Stand-in for Google's com.google.android.gms.maps.model.Marker (compiled with the SDK's sources, as no registry serves it)
package com.google.android.gms.maps.model;

public final class Marker {
}
