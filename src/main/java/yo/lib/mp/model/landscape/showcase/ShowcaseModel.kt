package yo.lib.mp.model.landscape.showcase

/** The landscape showcase: its groups, once read. */
class ShowcaseModel {
    @JvmField
    val groups = ArrayList<GroupModel>()
    private var loaded = false

    fun isLoaded() = loaded

    fun setLoaded(b: Boolean) {
        loaded = b
    }
}
