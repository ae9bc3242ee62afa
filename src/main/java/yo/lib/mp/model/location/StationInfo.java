/*
 * Holds a weather station's id and name, read from and written to the location server's station
 * object.
 */
package yo.lib.mp.model.location;

import org.json.JSONObject;

/** The weather station that reports the current weather of a location. */
public class StationInfo {
    private final String id;
    private final String name;

    public StationInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public static StationInfo fromJson(JSONObject json) {
        // A missing station object gives null rather than an empty station; missing keys give null
        // fields.
        return json == null ? null : new StationInfo(json.optString("id", null), json.optString("name", null));
    }

    public JSONObject toJson() {
        // putOpt skips null fields, and the checked exception is rethrown unchecked, so callers
        // need no throws clause.
        try {
            return new JSONObject().putOpt("id", id).putOpt("name", name);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
