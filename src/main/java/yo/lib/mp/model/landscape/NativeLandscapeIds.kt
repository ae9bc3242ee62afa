package yo.lib.mp.model.landscape

/** Ids of the landscapes built into the program (no address, no "#" keyword). */
object NativeLandscapeIds {
    @JvmStatic
    fun isNative(id: String?) = LandscapeInfo.isNative(id)
}
