/*
 * Holds a latitude and longitude pair; toString joins them with a comma, with no space between
 * them, for example "51.5,-0.1".
 */
package geo;

/** A point on the Earth, in degrees. */
public class EarthPosition {
    private final double latitude;
    private final double longitude;

    public EarthPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    @Override
    public String toString() { return latitude + "," + longitude; }
}
