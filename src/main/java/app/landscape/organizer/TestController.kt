package app.landscape.organizer

/**
 * Test hooks reached through the launch intent's testing_* extras, each opening the screen it
 * names; show() is what the header's menu button calls, and opens the overflow menu.
 */
class TestController(private val fragment: MainFragment) {
    var isAppReady = false
        private set

    fun onAppReady() {
        isAppReady = true
    }

    fun show() = fragment.getOverflowMenuController().open()

    /** Opens the photo-landscape maker with no photo chosen yet. */
    fun start() = fragment.openValdeRo(null)

    fun testOpenComment() {
        val id = fragment.getMainLocationInfo()?.landscapeId ?: return
        fragment.getLandscapeDelegate().openComments(id)
    }

    fun testOrganizerScroll() = fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null)

    fun testLandscapeCard() {
        val id = fragment.getMainLocationInfo()?.landscapeId ?: return
        fragment.getLandscapeDelegate().openLandscape(id)
    }
}
