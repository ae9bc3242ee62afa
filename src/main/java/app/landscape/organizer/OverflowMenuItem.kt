package app.landscape.organizer

/**
 * A row of the overflow popup. [type] 0 is a plain action, 1 a caption that takes no clicks, 2 an
 * offer (buy, ads). [icon] is a drawable id or -1 when [iconText] (an emoji) stands in for it.
 */
class OverflowMenuItem(val id: Int, val type: Int, val icon: Int, val label: String) {
    constructor(id: Int, icon: Int, label: String) : this(id, 0, icon, label)

    var iconText: String? = null
    var badgeText: String? = null
    var isHighlighted = false
    private var analyticsLabel: String? = null
    /** ARGB colours, null for the theme's. */
    var backgroundColor: Int? = null
        private set
    var textColor: Int? = null
        private set

    fun setAnalyticsLabel(label: String?) {
        analyticsLabel = label
    }

    fun getAnalyticsLabel(): String? = analyticsLabel

    fun setBackgroundColor(argb: Long) {
        backgroundColor = argb.toInt()
    }

    fun setTextColor(argb: Long) {
        textColor = argb.toInt()
    }
}
