/*
 * Stores the device's last position with its time, the location id resolved for it and a landscape
 * id, and saves them as JSON. Setters only change fields; listeners hear of changes when apply
 * dispatches a "change" event.
 */
package yo.lib.mp.model.location.geo;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;

/** The device's last known place (degrees), the location id found for it, and the landscape chosen for "my location". */
public class GeoLocationInfo {
    public final EventSignal<Event> onChange = new EventSignal<>();
    /**
     * NaN means no position; isKnown tests latitude alone.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private String locationId;
    private String landscape;
    private long time;

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public boolean isKnown() { return !Double.isNaN(latitude); }

    public void setPosition(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public long getTime() { return time; }

    public String getLocationId() { return locationId; }

    public void setLocationId(String id) { locationId = id; }

    public String getLandscape() { return landscape; }

    public void setLandscape(String id) { landscape = id; }

    public void apply() { onChange.dispatch(new Event("change")); }

    public void readJson(JSONObject json) {
        // A null object keeps the current values; otherwise each field is reset, with absent keys
        // giving NaN, 0 or null.
        if (json == null) return;
        latitude = json.optDouble("lat", Double.NaN);
        longitude = json.optDouble("lon", Double.NaN);
        time = json.optLong("time", 0);
        locationId = json.optString("locationId", null);
        landscape = json.optString("landscape", null);
    }

    public JSONObject writeJson() throws JSONException {
        JSONObject json = new JSONObject().putOpt("locationId", locationId).putOpt("landscape", landscape);
        // Position and time are written only when known, so an unknown position reads back as NaN
        // with time 0.
        if (isKnown()) json.put("lat", latitude).put("lon", longitude).put("time", time);
        return json;
    }
}
