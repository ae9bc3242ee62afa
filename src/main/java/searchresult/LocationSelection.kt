package searchresult

/** What the user did in the location search: the location chosen and how. */
class LocationSelection(@JvmField val locationId: String) {
    @JvmField
    var closeAfterChange = true
    @JvmField
    var locationRemoved = false
    @JvmField
    var userFixedHome = false
}
