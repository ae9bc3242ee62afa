package yo.lib.mp.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.TimeZone;

import geo.EarthPosition;

/**
 * A known location: the server's description plus the user's choices for it (its landscape).
 * Changes become visible through [apply], which tells the collection.
 */
public class LocationInfo {
    /** isNotableDate kind: the New Year season, 20 December to 10 January. */
    public static final int NOTABLE_NEW_YEAR = 4;

    private final ServerLocationInfo serverInfo;
    private String landscapeId;
    private boolean autoDetected;

    public LocationInfo(ServerLocationInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public String getId() { return serverInfo.id; }

    public ServerLocationInfo getServerInfo() { return serverInfo; }

    public String getName() { return serverInfo.name; }

    public String getTimeZone() { return serverInfo.timeZone; }

    public String getCountryId() { return serverInfo.countryId; }

    public boolean isUsa() { return LocationConstants.USA.equals(serverInfo.countryId); }

    public StationInfo getStationInfo() { return serverInfo.stationInfo; }

    public EarthPosition getEarthPosition() { return new EarthPosition(serverInfo.latitude, serverInfo.longitude); }

    public String getLandscapeId() { return landscapeId; }

    public void setLandscapeId(String id) { landscapeId = id; }

    /** The landscape the user chose for this location, or null. */
    public String findLandscapeId() { return landscapeId; }

    public boolean isAutoDetected() { return autoDetected; }

    public void setAutoDetected(boolean b) { autoDetected = b; }

    public void discardDigest() { serverInfo.discardDigest(); }

    public String formatTitle() { return serverInfo.name; }

    public String formatSubtitle() {
        String region = serverInfo.region;
        String country = serverInfo.countryName != null ? serverInfo.countryName : serverInfo.countryId;
        if (region == null || region.equals(serverInfo.name)) return country;
        return country == null ? region : region + ", " + country;
    }

    public String formatTitleWithSubtitle() {
        String s = formatSubtitle();
        return s == null ? formatTitle() : formatTitle() + ", " + s;
    }

    /** The time zone's offset from GMT at the given GMT time, in ms. */
    public long getTimeZoneOffset(long gmt) { return TimeZone.getTimeZone(serverInfo.timeZone).getOffset(gmt); }

    /** Whether the local time (ms, the local date and time read as if GMT) falls on a notable date of the kind. */
    public boolean isNotableDate(long localTime, int kind) {
        if (kind != NOTABLE_NEW_YEAR) return false;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(localTime);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        return (month == Calendar.DECEMBER && day >= 20) || (month == Calendar.JANUARY && day <= 10);
    }

    /** Countries (GeoNames ids) whose weekend is Friday and Saturday. */
    private static final java.util.Set<String> FRIDAY_SATURDAY_WEEKEND = new java.util.HashSet<>(java.util.Arrays.asList(
            "290557", "290291", "2589581", "357994", "99237", "294640", "248816", "285570", "2215636", "286963",
            "289688", "102358", "366755", "163843", "69543"));

    /** Whether the local day (its start, local ms read as GMT) is a weekend day in the location's country. */
    public boolean isWeekend(long localDayStart) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(localDayStart);
        int d = c.get(Calendar.DAY_OF_WEEK);
        String country = serverInfo.countryId;
        if ("130758".equals(country)) return d == Calendar.FRIDAY;
        if (FRIDAY_SATURDAY_WEEKEND.contains(country)) return d == Calendar.FRIDAY || d == Calendar.SATURDAY;
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY;
    }

    /** Makes the changes known: the collection stores them and tells its listeners. */
    public void apply() { LocationInfoCollection.onInfoChange(this); }

    public static LocationInfo fromJson(JSONObject json) throws JSONException {
        LocationInfo info = new LocationInfo(ServerLocationInfo.fromJson(json.getJSONObject("server")));
        info.landscapeId = json.optString("landscapeId", null);
        info.autoDetected = json.optBoolean("autoDetected", false);
        return info;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("server", serverInfo.toJson()).putOpt("landscapeId", landscapeId);
        if (autoDetected) json.put("autoDetected", true);
        return json;
    }

    @Override
    public String toString() { return getId() + " " + formatTitleWithSubtitle() + (landscapeId != null ? ", landscape=" + landscapeId : ""); }

    /** Whether the sun is above the horizon here at [gmt]. */
    public boolean isDaylight(long gmt) {
        app.astronomy.SunCalc sunCalc = new app.astronomy.SunCalc();
        sunCalc.setTime(gmt);
        return sunCalc.getSunPosition(getEarthPosition()).elevation >= -0.833;
    }
}
