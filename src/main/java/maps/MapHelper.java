/*
 * Checks once whether the Maps MapView class can be loaded and caches the answer. Also builds a
 * padded MapView and adds it to a given FrameLayout.
 */
package maps;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.maps.MapView;

public class MapHelper {
    private static Boolean available;

    // Whether the host ships Google Maps (play-services-maps)
    public static synchronized boolean isMapAvailable() {
        if (available == null) {
            try {
                // Passing false skips static initialisation. Any Throwable, including
                // NoClassDefFoundError, counts as Maps missing.
                Class.forName("com.google.android.gms.maps.MapView", false, MapHelper.class.getClassLoader());
                available = true;
            } catch (Throwable t) {
                available = false;
            }
        }
        return available;
    }

    /**
     * References MapView directly, so it works only when isMapAvailable returns true. The view is
     * already attached to parent when it is returned.
     */
    public static MapView createMapView(Context context, FrameLayout parent, int paddingPx, int width, int height) {
        MapView mapView = new MapView(context);
        mapView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        parent.addView(mapView, new FrameLayout.LayoutParams(width, height));
        return mapView;
    }
}
