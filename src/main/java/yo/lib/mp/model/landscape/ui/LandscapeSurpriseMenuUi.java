/*
 * Builds a menu's item list from a JSON array whose elements are objects, each giving a label and
 * an emoji.
 */
package yo.lib.mp.model.landscape.ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The landscape's "surprise" menu: items with a label and an emoji. */
public class LandscapeSurpriseMenuUi {
    public static class Item {
        public final String label;
        public final String emoji;

        public Item(String label, String emoji) {
            this.label = label;
            this.emoji = emoji;
        }
    }

    private final List<Item> children = new ArrayList<>();

    /**
     * Returns the list itself, not a copy.
     */
    public List<Item> getChildren() { return children; }

    /**
     * A null array gives a null menu. Elements that are not objects are skipped, so the items keep
     * the array's order minus those entries.
     */
    public static LandscapeSurpriseMenuUi fromJson(JSONArray a) {
        if (a == null) return null;
        LandscapeSurpriseMenuUi ui = new LandscapeSurpriseMenuUi();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // A missing label or emoji becomes an empty string.
            if (o != null) ui.children.add(new Item(o.optString("label", ""), o.optString("emoji", "")));
        }
        return ui;
    }
}
