package util;

public class GeoUtils {
    private static final double METRES_PER_DEGREE = 111320d;

    // {south, west, north, east} of a square of half-side radius around the point
    public static double[] boundsAround(double lat, double lng, float radius) {
        double dLat = radius / METRES_PER_DEGREE;
        double cos = Math.cos(Math.toRadians(lat));
        double dLng = cos > 1e-9 ? radius / (METRES_PER_DEGREE * cos) : 180d;
        return new double[]{lat - dLat, lng - dLng, lat + dLat, lng + dLng};
    }
}
