/*
 * Runs the caller's block on a fresh Settings, whose two flags start false. It then builds a
 * kotlinx Json with ignoreUnknownKeys and isLenient copied from those flags.
 */
package json

import kotlinx.serialization.json.Json

/** Makes a kotlinx [Json] from settings written as setX(...) calls. */
object JsonFactory {
    class Settings {
        internal var ignoreUnknownKeys = false
        internal var lenient = false
        fun setIgnoreUnknownKeys(v: Boolean) { ignoreUnknownKeys = v }
        fun setLenient(v: Boolean) { lenient = v }
    }

    @JvmStatic
    fun create(block: Settings.() -> Unit): Json {
        val s = Settings().apply(block)
        return Json { ignoreUnknownKeys = s.ignoreUnknownKeys; isLenient = s.lenient }
    }
}
