package yo.lib.mp.model.landscape;

import org.json.JSONObject;

/** What a landscape manifest says of one view: size, rotation, sky, entrance, parallax, depth and water. */
public class LandscapeViewManifest {
    public String id;
    public boolean wantSky;
    public int width;
    public int height;
    /** Degrees, a multiple of 90. */
    public int rotation;
    /** 0: the view fades in after a delay; 1: at once. */
    public int entranceMode;
    public ParallaxInfo parallaxInfo;
    public DepthInfo depthInfo;
    public WaterConfig water;
    /** The height (px of the photo, from the top) below which the HUD would hide something; -1: none. */
    public int hudConflictLevel = -1;

    public boolean getWantSky() { return wantSky; }

    public ParallaxInfo getParallaxInfo() { return parallaxInfo; }

    public static LandscapeViewManifest fromJson(JSONObject json) {
        LandscapeViewManifest m = new LandscapeViewManifest();
        m.id = json.optString("id", null);
        m.wantSky = json.optBoolean("wantSky", false);
        m.width = json.optInt("width", 0);
        m.height = json.optInt("height", 0);
        m.rotation = json.optInt("rotation", 0);
        m.entranceMode = json.optInt("entranceMode", 0);
        m.parallaxInfo = ParallaxInfo.fromJson(json.optJSONObject("parallax"));
        m.depthInfo = DepthInfo.fromJson(json.optJSONObject("depth"));
        m.water = WaterConfig.fromJson(json.optJSONObject("water"));
        m.hudConflictLevel = json.optInt("hudConflictLevel", -1);
        return m;
    }
}
