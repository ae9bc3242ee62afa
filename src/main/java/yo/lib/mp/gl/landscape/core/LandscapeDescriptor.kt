package yo.lib.mp.gl.landscape.core

import org.json.JSONObject

/**
 * A landscape written in code: its factory and its manifest text (JSON, keys may be unquoted).
 * [id] and [manifest] are read from the text.
 */
class LandscapeDescriptor(@JvmField val factory: () -> Landscape, @JvmField val manifestText: String) {
    val manifest: JSONObject by lazy { JSONObject(manifestText.replace(Regex("[\\r\\n\\t]+"), " ")) }
    val id: String
        get() = manifest.getString("id")
}
