// Stand-in for Google's com.google.android.libraries.places.compat.ui.PlacePicker (compiled with the SDK's sources, as no registry serves it).
// The result Intent carries the place in extras: "place_name", "place_address" (String),
// "place_latitude", "place_longitude", "bounds_sw_lat", "bounds_sw_lng", "bounds_ne_lat", "bounds_ne_lng" (double).
package com.google.android.libraries.places.compat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

public class PlacePicker {
    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            // This stub ignores the activity and never throws. The library instead checks Google
            // Play services availability and can throw the declared exceptions.
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }

    public static Place getPlace(Intent data, Context context) {
        if (data == null || !data.hasExtra("place_latitude") || !data.hasExtra("place_longitude")) {
            return null;
        }
        final String name = data.getStringExtra("place_name");
        final String address = data.getStringExtra("place_address");
        final LatLng latLng = new LatLng(data.getDoubleExtra("place_latitude", 0),
                data.getDoubleExtra("place_longitude", 0));
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }

    public static LatLngBounds getLatLngBounds(Intent data) {
        if (data == null || !data.hasExtra("bounds_sw_lat") || !data.hasExtra("bounds_sw_lng")
                || !data.hasExtra("bounds_ne_lat") || !data.hasExtra("bounds_ne_lng")) {
            return null;
        }
        return new LatLngBounds(
                new LatLng(data.getDoubleExtra("bounds_sw_lat", 0), data.getDoubleExtra("bounds_sw_lng", 0)),
                new LatLng(data.getDoubleExtra("bounds_ne_lat", 0), data.getDoubleExtra("bounds_ne_lng", 0)));
    }
}
