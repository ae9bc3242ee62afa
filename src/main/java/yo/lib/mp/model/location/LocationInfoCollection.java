/*
 * Keeps one process-wide registry of location infos keyed by id, together with the set of ids
 * marked since the last notification. put and onInfoChange store an info and mark its id. apply
 * snapshots and clears the marked ids under the class lock, then dispatches them. readJson
 * replaces the whole map, and writeJson writes it out keyed by id. Every member that touches map
 * or changed synchronizes on the class.
 */
package yo.lib.mp.model.location;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventSignal;

/**
 * All known locations by id. [get] gives null for an unknown id; [apply] tells the listeners of
 * the infos changed since the last call (LocationManager saves them with its state).
 */
public final class LocationInfoCollection {
    public static final LocationInfoCollection INSTANCE = new LocationInfoCollection();
    /** Data: the ids of the infos that changed. */
    public static final EventSignal<DataEvent<java.util.Set<String>>> onChange = new EventSignal<>();
    private static final Map<String, LocationInfo> map = new LinkedHashMap<>();
    /**
     * Insertion-ordered and free of duplicates, so an info changed several times before apply is
     * reported once.
     */
    private static final java.util.Set<String> changed = new java.util.LinkedHashSet<>();

    private LocationInfoCollection() {}

    public static synchronized LocationInfo get(String id) {
        // A null id gives null without touching the map; any other id is normalised before the
        // lookup.
        return id == null ? null : map.get(LocationId.normalizeId(id));
    }

    public static LocationInfo getOrNull(String id) { return get(id); }

    /**
     * A copy in insertion order, so callers can iterate it without holding the class lock.
     */
    public static synchronized Map<String, LocationInfo> getMap() { return new LinkedHashMap<>(map); }

    /**
     * A second put with the same id replaces the old info, and the id is marked even if nothing
     * differs.
     */
    public static synchronized void put(LocationInfo info) {
        map.put(info.getId(), info);
        changed.add(info.getId());
    }

    static synchronized void onInfoChange(LocationInfo info) { put(info); }

    public static void apply() {
        java.util.Set<String> ids;
        synchronized (LocationInfoCollection.class) {
            // With nothing marked, no event is sent.
            if (changed.isEmpty()) return;
            ids = new java.util.LinkedHashSet<>(changed);
            changed.clear();
        }
        // Dispatched after the lock is released, so listeners run without holding it.
        onChange.dispatch(new DataEvent<>("change", ids));
    }

    public static synchronized void clear() {
        map.clear();
        changed.clear();
    }

    public static synchronized JSONObject writeJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (LocationInfo info : map.values()) json.put(info.getId(), info.toJson());
        return json;
    }

    public static synchronized void readJson(JSONObject json) throws JSONException {
        // The map is emptied first, so a null json leaves no infos; reading marks nothing as
        // changed.
        map.clear();
        if (json == null) return;
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            // An entry without a "server" object makes fromJson throw, leaving the map holding
            // only the entries read so far.
            LocationInfo info = LocationInfo.fromJson(json.getJSONObject(it.next()));
            map.put(info.getId(), info);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        for (LocationInfo info : getMap().values()) s.append(info).append('\n');
        return s.toString();
    }
}
