package app.landscape.organizer

/** Moving between locations: opens the location search over the main screen. */
class NavigationController(private val fragment: MainFragment) {
    private var disposed = false

    fun open() {
        if (disposed) return
        fragment.openLocationSearch()
    }

    fun dispose() {
        disposed = true
    }
}
