package yo.lib.mp.model.landscape;

import org.json.JSONObject;

import rs.lib.mp.pixi.Point;

/** Parallax of a photo: the depth in focus, how far the view swings (fraction of its size) and how fast (turns/s). */
public class ParallaxInfo {
    public static final float SPEED_RPS = 0.05f;
    public float focus = 0.5f;
    public Point radiusFactor;
    public float speedRps = SPEED_RPS;

    public static ParallaxInfo fromJson(JSONObject json) {
        if (json == null) return null;
        ParallaxInfo p = new ParallaxInfo();
        p.focus = (float) json.optDouble("focus", p.focus);
        JSONObject r = json.optJSONObject("radiusFactor");
        p.radiusFactor = r == null ? new Point(0.02f, 0.02f) : new Point((float) r.optDouble("x", 0.02), (float) r.optDouble("y", 0.02));
        p.speedRps = (float) json.optDouble("speedRps", SPEED_RPS);
        return p;
    }
}
