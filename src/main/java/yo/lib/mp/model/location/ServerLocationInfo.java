/*
 * Mirrors the location server's JSON for one place as a mutable record with public fields, and
 * converts it in both directions. fromJson requires id and name and throws JSONException without
 * them. Every other field gets a default: null strings, NaN coordinates, "UTC" time zone, false
 * district, and null station and landscapes. toJson writes optional fields only when they are set,
 * so defaults produce no keys.
 */
package yo.lib.mp.model.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A location as the location server describes it: {id, name, region, country (its GeoNames id), countryName, lat,
 * lon, timeZone, featureCode, district, station {id, name}, landscapes [{shortId}], digest}.
 */
public class ServerLocationInfo {
    /**
     * One entry of the landscapes array; shortId is null when the entry has none.
     */
    public static class LandscapeItem {
        private final String shortId;

        public LandscapeItem(String shortId) { this.shortId = shortId; }

        public String getShortId() { return shortId; }
    }

    public String id;
    public String name;
    public String region;
    public String countryId;
    public String countryName;
    /**
     * NaN marks an unknown position; toJson checks latitude alone before writing both coordinates.
     */
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    /**
     * Used when the server sends no time zone; LocationInfo passes this name to
     * TimeZone.getTimeZone.
     */
    public String timeZone = "UTC";
    public String featureCode;
    public boolean district;
    public StationInfo stationInfo;
    /**
     * Null when the server sent no landscapes array, and empty when it sent an empty one.
     */
    public List<LandscapeItem> landscapeItems;
    /** The server's version of this info; null once discarded, so the next check downloads it again. */
    public String digest;

    public String getId() { return id; }

    public String getName() { return name; }

    public String getFeatureCode() { return featureCode; }

    public boolean isDistrict() { return district; }

    public void discardDigest() { digest = null; }

    public static ServerLocationInfo fromJson(JSONObject json) throws JSONException {
        ServerLocationInfo info = new ServerLocationInfo();
        info.id = json.getString("id");
        info.name = json.getString("name");
        info.region = json.optString("region", null);
        info.countryId = json.optString("country", null);
        info.countryName = json.optString("countryName", null);
        info.latitude = json.optDouble("lat", Double.NaN);
        info.longitude = json.optDouble("lon", Double.NaN);
        info.timeZone = json.optString("timeZone", "UTC");
        info.featureCode = json.optString("featureCode", null);
        info.district = json.optBoolean("district", false);
        info.stationInfo = StationInfo.fromJson(json.optJSONObject("station"));
        info.digest = json.optString("digest", null);
        JSONArray a = json.optJSONArray("landscapes");
        if (a != null) {
            info.landscapeItems = new ArrayList<>();
            // getJSONObject throws when an entry is not an object; a missing shortId stays null.
            for (int i = 0; i < a.length(); i++) info.landscapeItems.add(new LandscapeItem(a.getJSONObject(i).optString("shortId", null)));
        }
        return info;
    }

    public JSONObject toJson() throws JSONException {
        // putOpt skips null values, so absent optional strings add no key.
        JSONObject json = new JSONObject().put("id", id).put("name", name).putOpt("region", region).putOpt("country", countryId)
                .putOpt("countryName", countryName).put("timeZone", timeZone).putOpt("featureCode", featureCode).putOpt("digest", digest);
        // Latitude alone decides, and longitude is written with it.
        if (!Double.isNaN(latitude)) json.put("lat", latitude).put("lon", longitude);
        if (district) json.put("district", true);
        if (stationInfo != null) json.put("station", stationInfo.toJson());
        if (landscapeItems != null) {
            JSONArray a = new JSONArray();
            for (LandscapeItem item : landscapeItems) a.put(new JSONObject().putOpt("shortId", item.getShortId()));
            json.put("landscapes", a);
        }
        return json;
    }
}
