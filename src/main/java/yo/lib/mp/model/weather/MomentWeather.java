/*
 * Holds the weather at one moment as plain mutable fields and moves it between JSON and other
 * instances. readJson clears everything and fills the fields from the server's JSON. writeJson
 * builds the same form back and leaves out values that are absent. setContent copies another
 * instance field by field. None of these dispatch onChange; apply is the separate step that tells
 * listeners. Missing numbers are kept as NaN, and the final part fields stay the same objects for
 * the life of the instance.
 */
package yo.lib.mp.model.weather;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import yo.lib.mp.model.weather.part.Pressure;
import yo.lib.mp.model.weather.part.Sky;
import yo.lib.mp.model.weather.part.UltraVioletIndex;
import yo.lib.mp.model.weather.part.Water;
import yo.lib.mp.model.weather.part.WeatherLink;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.yodata.YoNumber;

/**
 * The weather at one moment, as the server's JSON describes it (as stubs/stubserver/StubServers.java writes it):
 * temperature and feelsLike (°C), humidity (%), dewPoint (°C), pressure {value hPa, trend},
 * wind {speed, gusts m/s, direction degrees or absent for variable}, sky {clouds, precipitation
 * {mode, intensity, probability}}, visibility (m), uvIndex, water {temperature}, description, link.
 */
public class MomentWeather {
    public final EventSignal<Event> onChange = new EventSignal<>();
    /** False when there is no weather (not loaded, or cleared). */
    public boolean have;
    public String providerId;
    public String stationId;
    /** The weather came from another place or provider than asked for. */
    public boolean substituted;
    /** Set by the owner when the weather is older than its expiry time. */
    public boolean isExpired;
    /**
     * Read from "updateTime", 0 when the key is absent; writeJson leaves it out when it is 0.
     */
    public long updateTime;
    public String description;
    public final YoNumber temperature = new YoNumber();
    public final YoNumber feelsLike = new YoNumber();
    public final YoNumber humidity = new YoNumber();
    public final YoNumber dewPoint = new YoNumber();
    public final YoNumber visibility = new YoNumber();
    public final Pressure pressure = new Pressure();
    public final Wind wind = new Wind();
    public final Sky sky = new Sky();
    public final Water water = new Water();
    public final UltraVioletIndex ultraVioletIndex = new UltraVioletIndex();
    /**
     * Null when the JSON has no "link".
     */
    public WeatherLink link;

    public boolean isSubstituted() { return substituted; }

    public void clear() {
        have = false;
        providerId = null;
        stationId = null;
        substituted = false;
        isExpired = false;
        updateTime = 0;
        description = null;
        // The water's swimming temperature is cleared together with the plain numbers. The UV
        // index is reset to -1, the same value readJson keeps when "uvIndex" is absent or
        // unreadable.
        for (YoNumber n : new YoNumber[]{temperature, feelsLike, humidity, dewPoint, visibility, water.swimmingTemperature}) n.clear();
        pressure.clear();
        wind.clear();
        sky.clear();
        ultraVioletIndex.value = -1;
        link = null;
    }

    /**
     * The final YoNumber and part fields keep their own objects and take w's values through
     * setNumber and setContent; link, by contrast, becomes the same reference as w.link. Listeners
     * are not told; call apply afterwards.
     */
    public void setContent(MomentWeather w) {
        have = w.have;
        providerId = w.providerId;
        stationId = w.stationId;
        substituted = w.substituted;
        isExpired = w.isExpired;
        updateTime = w.updateTime;
        description = w.description;
        temperature.setNumber(w.temperature);
        feelsLike.setNumber(w.feelsLike);
        humidity.setNumber(w.humidity);
        dewPoint.setNumber(w.dewPoint);
        visibility.setNumber(w.visibility);
        water.swimmingTemperature.setNumber(w.water.swimmingTemperature);
        pressure.setContent(w.pressure);
        wind.setContent(w.wind);
        sky.setContent(w.sky);
        ultraVioletIndex.value = w.ultraVioletIndex.value;
        link = w.link;
    }

    /** Tells listeners that the content changed. */
    public void apply() {
        Event e = new Event("change");
        e.setTarget(this);
        onChange.dispatch(e);
    }

    private static float num(JSONObject json, String key) {
        // Gives NaN for a null object, a missing key, a JSON null, or a value optDouble cannot
        // read as a number, so {"humidity":"x"} gives NaN for humidity.
        return json != null && json.has(key) && !json.isNull(key) ? (float) json.optDouble(key, Double.NaN) : Float.NaN;
    }

    private static void put(JSONObject json, String key, float v) throws JSONException {
        // JSONObject.put rejects NaN, so absent numbers are left out of the JSON. readJson then
        // reads them back as NaN.
        if (!Float.isNaN(v)) json.put(key, (double) v);
    }

    public void readJson(JSONObject json) {
        // Clearing first means that fields absent from the JSON don't keep old values. A null json
        // leaves the instance cleared, with have false.
        clear();
        if (json == null) return;
        have = true;
        providerId = json.optString("provider", null);
        stationId = json.optString("station", null);
        substituted = json.optBoolean("substituted", false);
        updateTime = json.optLong("updateTime", 0);
        description = json.optString("description", null);
        temperature.value = num(json, "temperature");
        feelsLike.value = num(json, "feelsLike");
        humidity.value = num(json, "humidity");
        dewPoint.value = num(json, "dewPoint");
        visibility.value = num(json, "visibility");
        JSONObject p = json.optJSONObject("pressure");
        pressure.value = num(p, "value");
        pressure.trend = num(p, "trend");
        // The value and trend are still read when p is null, and num gives NaN for both. The error
        // mark makes writeJson leave pressure out entirely.
        if (p == null) pressure.error = "missing";
        JSONObject w = json.optJSONObject("wind");
        // Without a wind object, speed, gusts and direction stay as clear left them, and writeJson
        // omits wind.
        if (w == null) {
            wind.error = "missing";
        } else {
            wind.speed.setValue(num(w, "speed"));
            wind.gustsSpeed.value = num(w, "gusts");
            wind.direction.value = num(w, "direction");
            // A missing or unreadable direction means variable wind. writeJson then omits
            // direction, so a round trip gives variable again.
            wind.direction.variable = Float.isNaN(wind.direction.value);
        }
        JSONObject sk = json.optJSONObject("sky");
        // A missing sky leaves it cleared. Inside precipitation, a missing mode becomes "no".
        if (sk != null) {
            sky.clouds.value = sk.optString("clouds", null);
            JSONObject pr = sk.optJSONObject("precipitation");
            if (pr != null) {
                sky.precipitation.mode = pr.optString("mode", "no");
                sky.precipitation.intensity = pr.optString("intensity", null);
                sky.precipitation.probability = num(pr, "probability");
                sky.precipitation.isThunder = pr.optBoolean("thunder", false);
            }
        }
        // A uvIndex that is present but not a number gives -1 through optInt's default.
        if (json.has("uvIndex")) ultraVioletIndex.value = json.optInt("uvIndex", -1);
        // A missing water object reaches num as null and gives NaN.
        water.swimmingTemperature.value = num(json.optJSONObject("water"), "temperature");
        String url = json.optString("link", null);
        link = url != null ? new WeatherLink(url) : null;
    }

    public JSONObject writeJson() {
        try {
            JSONObject json = new JSONObject();
            // Without weather the result is an empty object.
            if (!have) return json;
            // putOpt skips null values, so absent ids and description are not written.
            json.putOpt("provider", providerId).putOpt("station", stationId).putOpt("description", description);
            if (substituted) json.put("substituted", true);
            if (updateTime != 0) json.put("updateTime", updateTime);
            put(json, "temperature", temperature.value);
            put(json, "feelsLike", feelsLike.value);
            put(json, "humidity", humidity.value);
            put(json, "dewPoint", dewPoint.value);
            put(json, "visibility", visibility.value);
            // Written only when readJson set no error; inside, a NaN value or trend is left out,
            // e.g. {"value":1013.0} when only the trend is NaN.
            if (pressure.error == null) {
                JSONObject p = new JSONObject();
                put(p, "value", pressure.value);
                put(p, "trend", pressure.trend);
                json.put("pressure", p);
            }
            if (wind.error == null) {
                JSONObject w = new JSONObject();
                put(w, "speed", wind.speed.value);
                put(w, "gusts", wind.gustsSpeed.value);
                // A variable direction is left out, which readJson reads back as variable.
                if (!wind.direction.variable) put(w, "direction", wind.direction.value);
                json.put("wind", w);
            }
            JSONObject sk = new JSONObject();
            sk.putOpt("clouds", sky.clouds.value);
            if (sky.precipitation.have()) {
                JSONObject pr = new JSONObject().put("mode", sky.precipitation.mode).putOpt("intensity", sky.precipitation.intensity);
                put(pr, "probability", sky.precipitation.probability);
                if (sky.precipitation.isThunder) pr.put("thunder", true);
                sk.put("precipitation", pr);
            }
            // Sky is always written, as {} when it has no clouds and no precipitation.
            json.put("sky", sk);
            if (ultraVioletIndex.isProvided()) json.put("uvIndex", ultraVioletIndex.value);
            if (water.swimmingTemperature.isProvided()) json.put("water", new JSONObject().put("temperature", (double) water.swimmingTemperature.value));
            if (link != null) json.put("link", link.getUrl());
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return have ? writeJson().toString() : "no weather";
    }
}
