package yo.lib.mp.model.landscape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi;

/**
 * A landscape's manifest.json: {name, the default view's keys (wantSky, width, height, rotation,
 * entranceMode, parallax, depth, water), views: [{id, ...}], surpriseMenu: [{label, emoji}]}.
 */
public class LandscapeManifest {
    public String name;
    /** A native landscape's picture (drawable resource id), -1: none. */
    public int drawableId = -1;
    public LandscapeViewManifest defaultView = new LandscapeViewManifest();
    public final List<LandscapeViewManifest> views = new ArrayList<>();
    private LandscapeSurpriseMenuUi surpriseMenuUi;

    public String getName() { return name; }

    public LandscapeViewManifest getDefaultView() { return defaultView; }

    public LandscapeSurpriseMenuUi getSurpriseMenuUi() { return surpriseMenuUi; }

    public static LandscapeManifest fromJson(JSONObject json) throws JSONException {
        LandscapeManifest m = new LandscapeManifest();
        m.name = json.getString("name");
        m.defaultView = LandscapeViewManifest.fromJson(json);
        m.defaultView.id = null;
        JSONArray a = json.optJSONArray("views");
        if (a != null) for (int i = 0; i < a.length(); i++) m.views.add(LandscapeViewManifest.fromJson(a.getJSONObject(i)));
        m.surpriseMenuUi = LandscapeSurpriseMenuUi.fromJson(json.optJSONArray("surpriseMenu"));
        return m;
    }
}
