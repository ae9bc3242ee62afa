/*
 * Holds the user's location choices: the selected id, the fixed home, the geo-location flag, the
 * recent list and the address-detected location. Edits are gathered into one pending
 * LocationDelta. Setters compare with the current value and flag the matching part of the delta
 * only on a real change. apply first flushes LocationInfoCollection, then dispatches the delta
 * once and asks the repository to write. The ip detection task feeds resolveHomeId through
 * ipLocationInfo, and readJson/writeJson are the repository's view of this state.
 */
package yo.lib.mp.model.location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.task.FunctionTask;
import rs.lib.mp.task.Task2;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.repository.Options;
import yo.lib.mp.model.weather.WeatherManager;

/**
 * The user's locations: the selected one, the home (fixed, or found by geo-location or by the
 * device's address), the recent ones. Changes are made, then [apply] tells the listeners
 * (DataEvent with a LocationDelta) and saves through the repository.
 */
public class LocationManager {
    public static final String HOME_ID = LocationId.HOME;
    /**
     * selectLocation trims the recent list to this many entries after each selection.
     */
    private static final int RECENT_MAX = 10;

    public final EventSignal<DataEvent<LocationDelta>> onChange = new EventSignal<>();
    public final LocationRepository repository = new LocationRepository(this);
    private final GeoLocationInfo geoLocationInfo = new GeoLocationInfo();
    private final GeoLocationMonitor geoLocationMonitor = new GeoLocationMonitor(geoLocationInfo);
    private String selectedId = HOME_ID;
    private String fixedHomeId;
    private boolean geoLocationEnabled;
    private final List<String> recent = new ArrayList<>();
    private LocationInfoDownloadTask ipLocationDetectTask;
    private IpLocationInfo ipLocationInfo;
    /**
     * Starts at -1 until a caller sets a radius.
     */
    private int transientWeatherRadiusMeters = -1;
    /**
     * Null while nothing is pending; requestDelta creates it on demand, and apply hands it to
     * listeners and resets it.
     */
    private LocationDelta delta;
    private boolean started;
    private Task2 loadTask;

    private LocationDelta requestDelta() {
        if (delta == null) delta = new LocationDelta();
        return delta;
    }

    public void start() {
        started = true;
    }

    public boolean isStarted() { return started; }

    /** Reads the saved locations (locations.json beside options.json, when options are set up). */
    public Task2 requestLoadTask() {
        // Created once and kept, so every caller gets the same load task.
        if (loadTask == null) {
            loadTask = new FunctionTask(() -> {
                // The path is derived from the options file only when nothing set it before; for
                // example, options at /a/options.json give /a/locations.json.
                if (repository.path == null) {
                    try {
                        repository.path = new File(new File(Options.getRead().getPath()).getParentFile(), "locations.json").getPath();
                    } catch (IllegalStateException e) {
                        // no options: nothing saved
                    }
                }
                // If the options lookup threw, path is still null and read returns at once,
                // leaving the defaults.
                repository.read();
                return kotlin.Unit.INSTANCE;
            });
            loadTask.setName("LocationManager.load");
        }
        return loadTask;
    }

    public String getSelectedId() { return selectedId; }

    public void selectLocation(String id) { selectLocation(id, false); }

    /** Selects a location (callers mark "#home" with isHome); the home is fixed by setFixedHomeId alone. */
    public void selectLocation(String id, boolean isHome) {
        // The home marker skips normalisation. A null result, or the id already selected, ends the
        // call without touching recent or the delta.
        String normalized = HOME_ID.equals(id) ? id : LocationId.normalizeId(id);
        if (normalized == null || normalized.equals(selectedId)) return;
        selectedId = normalized;
        // The recent list holds resolved ids, so selecting home puts the current home's real id in
        // front; for example, selecting B with [A, B, C] gives [B, A, C].
        String resolved = resolveId(normalized);
        if (resolved != null) {
            recent.remove(resolved);
            recent.add(0, resolved);
            while (recent.size() > RECENT_MAX) recent.remove(recent.size() - 1);
        }
        requestDelta().selection = true;
    }

    public String getFixedHomeId() { return fixedHomeId; }

    public void setFixedHomeId(String id) {
        String normalized = LocationId.normalizeId(id);
        // Null-safe comparison: clearing an already clear home, or setting the same id, leaves the
        // delta untouched.
        if (normalized == null ? fixedHomeId == null : normalized.equals(fixedHomeId)) return;
        fixedHomeId = normalized;
        requestDelta().home = true;
    }

    /** The home location: the fixed one, else the geo-located one, else the one found by address, else null. */
    public String resolveHomeId() {
        if (fixedHomeId != null) return fixedHomeId;
        if (geoLocationEnabled && geoLocationInfo.getLocationId() != null) return geoLocationInfo.getLocationId();
        // With geo-location on but no geo id found yet, the address-detected id is used.
        if (ipLocationInfo != null) return ipLocationInfo.getLocationId();
        // The final fallback is the geo-located id even while geo-location is off; it is null when
        // no id was ever set there.
        return geoLocationInfo.getLocationId();
    }

    public String resolveId(String id) {
        if (id == null) return null;
        return HOME_ID.equals(id) ? resolveHomeId() : LocationId.normalizeId(id);
    }

    public String resolveCityId(String id) { return resolveId(id); }

    public String getRecentLocation() {
        String home = resolveHomeId();
        // Skips whichever recent id is currently the home, giving the most recent other location,
        // or null.
        for (String id : recent) if (!id.equals(home)) return id;
        return null;
    }

    public List<String> getRecentIds() { return new ArrayList<>(recent); }

    public boolean isGeoLocationEnabled() { return geoLocationEnabled; }

    public void setGeoLocationEnabled(boolean b) {
        // Flags the home because this flag changes what resolveHomeId returns.
        if (geoLocationEnabled == b) return;
        geoLocationEnabled = b;
        requestDelta().home = true;
    }

    public GeoLocationInfo getGeoLocationInfo() { return geoLocationInfo; }

    public GeoLocationMonitor getGeoLocationMonitor() { return geoLocationMonitor; }

    public IpLocationInfo getIpLocationInfo() { return ipLocationInfo; }

    public LocationInfoDownloadTask getIpLocationDetectTask() { return ipLocationDetectTask; }

    public boolean isIpLocationDetectTaskPending() { return ipLocationDetectTask != null && !ipLocationDetectTask.isFinished(); }

    /** Asks the location server where the device's address is; the result becomes the ip location. */
    public LocationInfoDownloadTask startIpLocationDetectTask() {
        // A detection still running is returned instead of starting a second one.
        if (isIpLocationDetectTaskPending()) return ipLocationDetectTask;
        ServerLocationInfoRequest request = ServerLocationInfoRequest.forIp();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request);
        ipLocationDetectTask = task;
        task.onFinishSignal.add(e -> {
            // A failed or cancelled download leaves info null, so this listener changes nothing.
            if (task.info == null) return;
            ipLocationInfo = new IpLocationInfo(task.info.getId(), System.currentTimeMillis());
            // Listeners hear of a home change only when no fixed home hides the address result.
            // apply still runs, but it dispatches and saves only if a delta is pending.
            if (fixedHomeId == null) requestDelta().home = true;
            apply();
        });
        task.start();
        return task;
    }

    /** The first location found automatically becomes the home, unless one is fixed already. */
    public void addFirstAutoDetectedLocation(LocationInfo info) {
        if (info == null) return;
        // The info is marked and published through the collection before the manager's own apply.
        // It becomes the fixed home only when none is fixed and geo-location is off.
        info.setAutoDetected(true);
        info.apply();
        LocationInfoCollection.apply();
        if (fixedHomeId == null && !geoLocationEnabled) setFixedHomeId(info.getId());
        apply();
    }

    /** The provider chosen for the location's weather of the kind ("current", "forecast"); null: the default. */
    public String findSelectedProviderId(String locationId, String kind) { return WeatherManager.getProviderId(kind); }

    public void setTransientWeatherRadiusMeters(int meters) { transientWeatherRadiusMeters = meters; }

    public int getTransientWeatherRadiusMeters() { return transientWeatherRadiusMeters; }

    /** Drops pending changes' detail: the next apply tells listeners that everything changed. */
    public void invalidate() { requestDelta().all = true; }

    /** Tells the listeners what changed since the last apply, then saves. */
    public void apply() {
        // Infos changed in earlier steps reach their listeners before the manager's delta does.
        LocationInfoCollection.apply();
        LocationDelta d = delta;
        // With no pending delta, nothing is dispatched and nothing is written.
        if (d == null) return;
        // Cleared before dispatch, so changes made by listeners start a new delta instead of
        // joining this one.
        delta = null;
        onChange.dispatch(new DataEvent<>("change", d));
        // write serialises the state at this point, so it includes anything the listeners changed.
        repository.write();
    }

    public JSONObject writeJson() throws JSONException {
        JSONObject json = new JSONObject().put("selectedId", selectedId).putOpt("fixedHomeId", fixedHomeId)
                .put("geoLocationEnabled", geoLocationEnabled).put("recent", new JSONArray(recent))
                .put("geoLocation", geoLocationInfo.writeJson());
        // The time is the System.currentTimeMillis value recorded when detection finished.
        if (ipLocationInfo != null) json.put("ipLocationId", ipLocationInfo.getLocationId()).put("ipLocationTime", ipLocationInfo.getTime());
        return json;
    }

    public void readJson(JSONObject json) {
        // A null object keeps the current state; otherwise every field is reset, with missing keys
        // giving the home marker, no fixed home, geo-location off and an empty recent list.
        if (json == null) return;
        selectedId = json.optString("selectedId", HOME_ID);
        fixedHomeId = json.optString("fixedHomeId", null);
        geoLocationEnabled = json.optBoolean("geoLocationEnabled", false);
        recent.clear();
        JSONArray a = json.optJSONArray("recent");
        // Entries are taken as saved, with no normalisation and no trimming to RECENT_MAX.
        if (a != null) for (int i = 0; i < a.length(); i++) recent.add(a.optString(i));
        geoLocationInfo.readJson(json.optJSONObject("geoLocation"));
        String ipId = json.optString("ipLocationId", null);
        // A missing time reads as 0.
        ipLocationInfo = ipId == null ? null : new IpLocationInfo(ipId, json.optLong("ipLocationTime", 0));
    }
}
