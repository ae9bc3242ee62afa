package yo.lib.mp.model.appdata

import rs.lib.mp.thread.ThreadController

/** When each appdata file (water textures ...) was last used and how long it may stay unused before it is purged. */
class AppdataRepository {
    private val usage = LinkedHashMap<String, Long>()

    fun markFileUsage(key: String, ttlMs: Long) {
        ThreadController.main.assertThread()
        usage[key] = System.currentTimeMillis() + ttlMs
    }

    /** Keys whose time is up. */
    fun findExpired(now: Long = System.currentTimeMillis()): List<String> = usage.filterValues { it <= now }.keys.toList()
}
