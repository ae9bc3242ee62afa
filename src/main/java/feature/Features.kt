package feature

/** Switches for features that can be turned off (tests and the host set them). */
object Features {
    /** Whether a vertical swipe on the HUD opens and closes the weather inspector. */
    @JvmField
    var inspectorSwipe = true

    @JvmStatic
    fun isInspectorSwipeEnabled() = inspectorSwipe
}
