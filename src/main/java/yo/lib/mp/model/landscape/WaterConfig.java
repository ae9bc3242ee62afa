package yo.lib.mp.model.landscape;

import org.json.JSONObject;

/** Water of a photo view: the horizon line (0..1 of the height), how far reflections shift, whether normals are animated. */
public class WaterConfig {
    public float horizonLevel = Float.NaN;
    public float reflectionShift;
    public boolean normals = true;

    public static WaterConfig fromJson(JSONObject json) {
        if (json == null) return null;
        WaterConfig w = new WaterConfig();
        w.horizonLevel = (float) json.optDouble("horizonLevel", Double.NaN);
        w.reflectionShift = (float) json.optDouble("reflectionShift", 0);
        w.normals = json.optBoolean("normals", true);
        return w;
    }
}
