package yo.lib.mp.model.location;

/** The location the server found for the device's network address, and when. */
public class IpLocationInfo {
    private final String locationId;
    private final long time;

    public IpLocationInfo(String locationId, long time) {
        this.locationId = locationId;
        this.time = time;
    }

    public String getLocationId() { return locationId; }

    public long getTime() { return time; }

    @Override
    public String toString() { return "IpLocationInfo(" + locationId + ")"; }
}
