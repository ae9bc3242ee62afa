package yo.lib.mp.model.location;

import app.astronomy.SunCalc;
import geo.EarthPosition;
import m6.Action;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import time.TimeUtil;
import yo.lib.mp.model.location.weather.LocationWeather;
import yo.lib.mp.model.location.weather.LocationWeatherDelta;

/**
 * One place the program shows (the main screen's, the wait screen's ...): its id ("#home" or a
 * location id), the resolved location info and its weather. [select] finds the info (downloading it
 * when unknown) and loads the weather; changes come as a DeltaEvent of a LocationDelta on [onChange].
 */
public class Location {
    public final EventSignal<DataEvent<LocationDelta>> onChange = new EventSignal<>();
    public final LocationWeather weather = new LocationWeather();
    private final LocationManager locationManager;
    private final String name;
    private String id;
    private String resolvedId;
    private LocationInfoDownloadTask downloadTask;
    private final SunCalc sunCalc = new SunCalc();
    private final EventListener<rs.lib.mp.event.Event> onCurrentChange = e -> dispatchWeather(true);
    private final EventListener<rs.lib.mp.event.Event> onForecastChange = e -> dispatchWeather(false);
    private final EventListener<DataEvent<LocationDelta>> onManagerChange = e -> {
        LocationDelta d = e.data;
        if (d != null && (d.home || d.all) && LocationId.HOME.equals(id) && reselect()) return;
        // The manager's infos changed (a landscape chosen for a city...): this location's info may be one of them.
        if (d != null && (d.all || d.info) && resolvedId != null) {
            LocationDelta own = new LocationDelta();
            own.info = true;
            onChange.dispatch((DataEvent) new DeltaEvent("change", own));
            // Everything changed (a weather provider among it): the weather is loaded again.
            if (d.all) weather.loadWeather(false);
        }
    };

    public Location(LocationManager locationManager, String name) {
        this.locationManager = locationManager;
        this.name = name;
        weather.current.onChange.add(onCurrentChange);
        weather.forecast.onChange.add(onForecastChange);
        locationManager.onChange.add(onManagerChange);
    }

    public LocationManager getLocationManager() { return locationManager; }

    public String getName() { return name; }

    public String getId() { return id; }

    public String getMainId() { return id; }

    public String getResolvedId() { return resolvedId; }

    public String getMainResolvedId() { return resolvedId; }

    public LocationInfo getInfo() { return LocationInfoCollection.get(resolvedId); }

    public LocationInfo getMainInfo() { return getInfo(); }

    public LocationInfo resolveCityInfo() { return getInfo(); }

    public ServerLocationInfo getServerInfo() {
        LocationInfo info = getInfo();
        return info == null ? null : info.getServerInfo();
    }

    public EarthPosition getEarthPosition() {
        LocationInfo info = getInfo();
        return info == null ? null : info.getEarthPosition();
    }

    /** No location selected yet. */
    public boolean isStubLocation() { return id == null; }

    public boolean isGeoLocation() { return LocationId.HOME.equals(id) && locationManager.isGeoLocationEnabled(); }

    public boolean isMainGeoLocation() { return isGeoLocation(); }

    /** The time zone offset at the given GMT time, in hours. */
    public float getTimeZone(long gmt) {
        LocationInfo info = getInfo();
        return info == null ? 0 : info.getTimeZoneOffset(gmt) / (float) TimeUtil.HOUR;
    }

    public boolean isNightAtGmt(long gmt) {
        EarthPosition p = getEarthPosition();
        if (p == null || Double.isNaN(p.getLatitude())) return false;
        sunCalc.setTime(gmt);
        return sunCalc.getSunPosition(p).elevation < -0.833;
    }

    /** Chooses the landscape of this location's city. */
    public void mainSelectLandscape(String landscapeId) {
        LocationInfo info = getInfo();
        if (info == null) return;
        info.setLandscapeId(landscapeId);
        info.apply();
        LocationInfoCollection.apply();
        LocationDelta d = new LocationDelta();
        d.info = true;
        onChange.dispatch((DataEvent) new DeltaEvent("change", d));
    }

    public void select(String id) { select(id, null); }

    /** Shows the location; [done] runs once its info is known (or could not be had). */
    public void select(String id, Action done) {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        this.id = id;
        String resolved = locationManager.resolveId(id);
        // No home yet while the address lookup is still finding one: the selection waits for it.
        LocationInfoDownloadTask ipTask = locationManager.getIpLocationDetectTask();
        if (resolved == null && locationManager.isIpLocationDetectTaskPending()) {
            ipTask.onFinishSignal.addOnce(e -> {
                if (id.equals(this.id)) select(id, done);
            });
            return;
        }
        if (resolved == null || LocationInfoCollection.get(resolved) != null) {
            onResolved(resolved, done);
            return;
        }
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(resolved));
        downloadTask = task;
        task.onFinishSignal.add(e -> {
            if (downloadTask != task) return;
            downloadTask = null;
            onResolved(task.info != null ? task.info.getId() : null, done);
        });
        task.start();
    }

    /** Selects the location again when it now stands for another one; true when it did. */
    private boolean reselect() {
        String resolved = locationManager.resolveId(id);
        if (resolved == null ? resolvedId == null : resolved.equals(resolvedId)) return false;
        select(id, null);
        return true;
    }

    private void onResolved(String resolved, Action done) {
        resolvedId = resolved;
        LocationInfo info = getInfo();
        weather.setLocationId(info == null ? null : info.getId(), getTimeZone(TimeUtil.now()));
        LocationDelta d = new LocationDelta();
        d.all = true;
        onChange.dispatch((DataEvent) new DeltaEvent("change", d));
        if (info != null) weather.loadWeather(false);
        if (done != null) done.run();
    }

    private void dispatchWeather(boolean current) {
        LocationDelta d = new LocationDelta();
        d.weather = new LocationWeatherDelta();
        if (current) d.weather.current = true; else d.weather.forecast = true;
        onChange.dispatch((DataEvent) new DeltaEvent("change", d));
    }

    /** Forgets the selection. */
    public void reset() {
        if (downloadTask != null) downloadTask.cancel();
        downloadTask = null;
        id = null;
        resolvedId = null;
        weather.setLocationId(null, 0);
        LocationDelta d = new LocationDelta();
        d.all = true;
        onChange.dispatch((DataEvent) new DeltaEvent("change", d));
    }

    public void dispose() {
        if (downloadTask != null) downloadTask.cancel();
        locationManager.onChange.remove(onManagerChange);
        weather.current.onChange.remove(onCurrentChange);
        weather.forecast.onChange.remove(onForecastChange);
        onChange.removeAll();
    }

    @Override
    public String toString() { return "Location(" + name + ", id=" + id + ", resolvedId=" + resolvedId + ")"; }
}
