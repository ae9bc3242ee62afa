package yo.lib.mp.model

/** The random landscape: the one shown now, the one coming next, and whether it is time to switch. */
abstract class YoRandomLandscapeController {
    open var nextId: String? = null
    abstract var currentId: String
    open fun isCurrentExpired(): Boolean = false
}
