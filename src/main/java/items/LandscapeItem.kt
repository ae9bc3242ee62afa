package items

import android.os.Parcel
import android.os.Parcelable
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * A landscape as the organizer lists show it: its id, the group it is listed in and its texts.
 * Two items are equal when they show the same landscape.
 */
class LandscapeItem(@JvmField val landscapeId: String, @JvmField var groupId: String) : Parcelable {
    @JvmField
    var title: String? = null
    @JvmField
    var subtitle: String? = null
    /** Its cover is already shown: it is not loaded again. */
    @JvmField
    var isLoaded = false

    private var knownInfo: LandscapeInfo? = null

    /** The landscape's info when the app knows it (the one set, else the collection's). */
    var info: LandscapeInfo?
        get() = knownInfo ?: LandscapeInfoCollection.get(landscapeId)
        set(value) {
            knownInfo = value
        }

    override fun equals(other: Any?) = other is LandscapeItem && other.landscapeId == landscapeId

    override fun hashCode() = landscapeId.hashCode()

    override fun toString() = "LandscapeItem($landscapeId, group=$groupId)"

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(landscapeId)
        dest.writeString(groupId)
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeInt(if (isLoaded) 1 else 0)
        dest.writeInt((if (isPremium) 1 else 0) or (if (isSelected) 2 else 0) or (if (isUnlocked) 4 else 0))
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LandscapeItem> {
            override fun createFromParcel(p: Parcel) = LandscapeItem(p.readString()!!, p.readString()!!).also {
                it.title = p.readString()
                it.subtitle = p.readString()
                it.isLoaded = p.readInt() != 0
                val flags = p.readInt()
                it.isPremium = flags and 1 != 0
                it.isSelected = flags and 2 != 0
                it.isUnlocked = flags and 4 != 0
            }

            override fun newArray(size: Int) = arrayOfNulls<LandscapeItem>(size)
        }
    }

    /** Only a paid licence (or the landscape's own trial) opens it. */
    @JvmField
    var isPremium = false
    /** The landscape in use at the location the organizer was opened for. */
    @JvmField
    var isSelected = false
    /** It may be selected now: not premium, or the licence or its trial allows it. */
    @JvmField
    var isUnlocked = true

    /** The category the item is listed in ("author", "recent", "random", ...). */
    val categoryId: String
        get() = groupId

    /** The card shows the item's own title (random picks show "Random landscape"). */
    val showTitle: Boolean
        get() = title != null && groupId != "random"

    /** The key of the landscape's comments thread: its id on the server. */
    val commentsKey: String?
        get() = if (LandscapeInfo.isRemote(landscapeId)) yo.lib.mp.model.landscape.LandscapeServer.parseShortId(landscapeId) else null

    /** Only landscapes on the server have comments. */
    fun areCommentsEnabled() = commentsKey != null
}

/** A titled list of landscape items (a category of the organizer). */
class ItemGroup(@JvmField val id: String, @JvmField var title: String) {
    @JvmField
    var items: MutableList<LandscapeItem> = ArrayList()
    @JvmField
    var visible = true
}
