/*
 * Holds a photo's depth mapping with its default values, filled from JSON by fromJson.
 */
package yo.lib.mp.model.landscape;

import org.json.JSONObject;

/** Depth of a photo: distances (m) at depth 0 and 1, and where the horizon begins. */
public class DepthInfo {
    public float nearMeters = 10;
    public float farMeters = 10000;
    public float horizonStartDepth = 0.9f;
    public float horizonMeters = 20000;

    public static DepthInfo fromJson(JSONObject json) {
        if (json == null) return null;
        DepthInfo d = new DepthInfo();
        // Each key falls back to the field's default, so an empty object gives near 10, far 10000,
        // horizon start 0.9 and horizon 20000; a null object gives null rather than defaults.
        d.nearMeters = (float) json.optDouble("nearMeters", d.nearMeters);
        d.farMeters = (float) json.optDouble("farMeters", d.farMeters);
        d.horizonStartDepth = (float) json.optDouble("horizonStartDepth", d.horizonStartDepth);
        d.horizonMeters = (float) json.optDouble("horizonMeters", d.horizonMeters);
        return d;
    }
}
