package yo.lib.mp.model.location

/** Location ids: server ids are numbers, possibly written "gn:<number>"; "#home" stands for the home location. */
object LocationId {
    const val HOME = "#home"
    private const val GN_PREFIX = "gn:"

    @JvmStatic
    fun normalizeId(id: String?): String? {
        val s = id?.trim() ?: return null
        return if (s.startsWith(GN_PREFIX)) s.substring(GN_PREFIX.length) else s
    }

    /** The number of a server id, or null for anything else ("#home", empty). */
    @JvmStatic
    fun stripGnOrNull(id: String?): String? = normalizeId(id)?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }
}
