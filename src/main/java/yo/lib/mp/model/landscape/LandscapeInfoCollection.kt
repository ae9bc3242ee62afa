/*
 * Holds the shared map of landscape infos by id under one lock, tracks which ids were put or
 * removed since the last apply, and saves the whole map as one JSON array. apply takes the changed
 * ids and the serialized text under the lock, then queues the write on a background thread and
 * dispatches onChange on the caller's thread; read loads the file back into the map.
 */
package yo.lib.mp.model.landscape

import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventSignal
import java.io.File
import java.util.concurrent.Executors

/**
 * The landscape infos by id. [apply] tells listeners the ids changed since the last call and
 * saves all infos to [path] (when set) in the background.
 */
object LandscapeInfoCollection {
    @JvmField
    val onChange = EventSignal<DataEvent<Set<String>>>()
    @JvmField
    var path: String? = null
    private val map = LinkedHashMap<String, LandscapeInfo>()
    private val changed = LinkedHashSet<String>()
    /**
     * One daemon thread runs the writes in submission order, so a later apply's text lands after
     * an earlier one's. flush waits for the queued writes by submitting an empty task and blocking
     * on it.
     */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "landscapes-save").apply { isDaemon = true } }

    @JvmStatic
    @Synchronized
    fun get(id: String?): LandscapeInfo? = id?.let { map[LandscapeInfo.normalizeId(it)] }

    @JvmStatic
    @Synchronized
    fun put(info: LandscapeInfo) {
        map[info.id] = info
        changed.add(info.id)
    }

    @JvmStatic
    @Synchronized
    fun getAll(): List<LandscapeInfo> = ArrayList(map.values)

    @JvmStatic
    fun apply() {
        val ids: Set<String>
        val text: String
        synchronized(this) {
            // Returns before saving or dispatching when nothing has changed.
            if (changed.isEmpty()) return
            ids = LinkedHashSet(changed)
            changed.clear()
            text = JSONArray().also { a -> map.values.forEach { a.put(it.toJson()) } }.toString()
        }
        path?.let { p -> writer.execute { File(p).also { it.parentFile?.mkdirs() }.writeText(text) } }
        onChange.dispatch(DataEvent("change", ids))
    }

    @JvmStatic
    fun read() {
        val file = path?.let { File(it) } ?: return
        if (!file.isFile) return
        val a = try { JSONArray(file.readText()) } catch (e: Exception) { return }
        synchronized(this) {
            for (i in 0 until a.length()) {
                val info = LandscapeInfo.fromJson(a.getJSONObject(i))
                // A saved entry replaces the info in memory but keeps the manifest of the one it
                // replaces, because manifests are not saved.
                map[info.id]?.let { if (it.hasManifest) info.manifest = it.manifest }
                map[info.id] = info
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun clear() {
        map.clear()
        changed.clear()
    }

    fun flush() {
        writer.submit {}.get()
    }

    override fun toString() = getAll().joinToString("\n")

    /** Forgets a landscape (deleted by the user); [apply] then tells and saves it. */
    @JvmStatic
    @Synchronized
    fun remove(id: String) {
        val key = LandscapeInfo.normalizeId(id) ?: return
        // Only an id that was present is marked changed.
        if (map.remove(key) != null) changed.add(key)
    }
}
