/*
 * Place value built either from a Places result and its viewport bounds or from JSON. It is
 * written back as JSON under the same five keys, and toString gives a display line.
 */
package model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.compat.Place;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place picked by the user or sent by an agent.
 */
public class PlaceSelection {
    public double latitude;
    public double longitude;
    public float radius;
    public String name;
    public String address;

    public PlaceSelection(Place place, LatLngBounds bounds) {
        latitude = place.getLatLng().latitude;
        longitude = place.getLatLng().longitude;
        name = place.getName() == null ? null : place.getName().toString();
        address = place.getAddress() == null ? null : place.getAddress().toString();
        float[] distance = new float[1];
        // The radius is half the diagonal of the bounds: corners 2000 m apart give 1000 m.
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, distance);
        radius = distance[0] / 2;
    }

    PlaceSelection(JSONObject json) {
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
        // A missing radius reads as 0. A missing latitude or longitude reads as NaN.
        radius = (float) json.optDouble("radius", 0);
        name = json.optString("name", null);
        address = json.optString("address", null);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("radius", radius);
        json.put("name", name);
        json.put("address", address);
        return json;
    }

    @Override
    public String toString() {
        // Without a name only the coordinates show, for example "48.85, 2.35". With a name, the
        // address follows after a comma unless it is null or empty.
        if (name == null) {
            return latitude + ", " + longitude;
        }
        return address == null || address.isEmpty() ? name : name + ", " + address;
    }
}
