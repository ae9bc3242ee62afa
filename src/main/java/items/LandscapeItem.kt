package items

/**
 * A landscape as the organizer lists show it: its id, the group it is listed in and its texts.
 * Two items are equal when they show the same landscape.
 */
class LandscapeItem(@JvmField val landscapeId: String, @JvmField var groupId: String) {
    @JvmField
    var title: String? = null
    @JvmField
    var subtitle: String? = null

    override fun equals(other: Any?) = other is LandscapeItem && other.landscapeId == landscapeId

    override fun hashCode() = landscapeId.hashCode()

    override fun toString() = "LandscapeItem($landscapeId, group=$groupId)"
}

/** A titled list of landscape items (a category of the organizer). */
class ItemGroup(@JvmField val id: String, @JvmField var title: String) {
    @JvmField
    var items: MutableList<LandscapeItem> = ArrayList()
    @JvmField
    var visible = true
}
