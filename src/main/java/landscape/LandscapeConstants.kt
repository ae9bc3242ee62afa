package landscape

/** Numbers shared by the landscape drawing. */
object LandscapeConstants {
    /** The least air visibility (metres) the depth fog is drawn with. */
    const val MIN_VISIBILITY = 100f
}
