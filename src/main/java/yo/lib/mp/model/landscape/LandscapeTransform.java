/*
 * Holds a pan offset and zoom factor as three mutable floats, copied field by field by the copy
 * constructor and written to or read from a JSON object with the keys x, y and scale.
 */
package yo.lib.mp.model.landscape;

import org.json.JSONException;
import org.json.JSONObject;

/** How the user panned and zoomed a landscape view: offset (px) and scale. */
public class LandscapeTransform {
    public float x;
    public float y;
    /**
     * A scale of 1 means no zoom, so a new transform leaves the view as it is.
     */
    public float scale = 1;

    public LandscapeTransform() {}

    public LandscapeTransform(float x, float y, float scale) {
        this.x = x;
        this.y = y;
        this.scale = scale;
    }

    public LandscapeTransform(LandscapeTransform t) { this(t.x, t.y, t.scale); }

    public float getScale() { return scale; }

    public void setScale(float s) { scale = s; }

    public JSONObject toJson() throws JSONException { return new JSONObject().put("x", x).put("y", y).put("scale", scale); }

    public static LandscapeTransform fromJson(JSONObject json) {
        // Missing keys fall back to 0, 0 and 1, but a null object gives null rather than a
        // transform with no effect.
        return json == null ? null : new LandscapeTransform((float) json.optDouble("x", 0), (float) json.optDouble("y", 0), (float) json.optDouble("scale", 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LandscapeTransform && ((LandscapeTransform) o).x == x && ((LandscapeTransform) o).y == y && ((LandscapeTransform) o).scale == scale;
    }

    @Override
    public int hashCode() { return Float.hashCode(x) * 31 * 31 + Float.hashCode(y) * 31 + Float.hashCode(scale); }

    @Override
    public String toString() { return "LandscapeTransform(" + x + ", " + y + ", scale=" + scale + ")"; }
}
