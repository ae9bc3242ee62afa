package yo.lib.mp.model.location.moment

/** What changed in a moment model: everything, the moment, its weather, its day (sun times), the sun's height. */
class MomentModelDelta {
    @JvmField
    var all = false
    @JvmField
    var moment = false
    @JvmField
    var weather = false
    @JvmField
    var day = false
    @JvmField
    var astro = false
    /** The location's change, when the location changed. */
    @JvmField
    var location: yo.lib.mp.model.location.LocationDelta? = null

    override fun toString() = "MomentModelDelta(all=$all, moment=$moment, weather=$weather, day=$day, astro=$astro, location=$location)"
}
