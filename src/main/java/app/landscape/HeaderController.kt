package app.landscape

import app.landscape.organizer.MainFragment
import platform.Platform
import rs.lib.gl.ui.Button
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

/**
 * Builds the header: the landscape (organizer) button on the left, the location title in the
 * middle and the overflow button on the right. A tap on the title opens the location search.
 */
class HeaderController(private val screen: HudScreen) {
    /** Horizontal button padding in dp. */
    @JvmField
    val buttonPadding = 4f
    private val header = HeaderLayout(screen.app)
    @JvmField
    val landscapeButton: Button = header.leftButton
    @JvmField
    val buttonWidth: Float = header.buttonSize.toFloat()
    private val locationButtonController = LocationButtonController(screen.app, header)
    private val overflowMenuController = OverflowMenuController(this)
    private val landscapeButtonController = LandscapeButtonController(ScreenContext(this))
    private val titleListener = EventListener<Any?> { openLocationSearch() }

    init {
        header.name = "header"
        header.setTitle(locationButtonController.getButton())
        overflowMenuController.attach()
        landscapeButtonController.layoutButton()
        locationButtonController.onTitles.add(titleListener)
    }

    private fun openLocationSearch() {
        Platform.getMainThread().post {
            (screen.app.getMainFragment() as? MainFragment)?.openLocationSearch()
        }
    }

    fun getApp() = screen.app

    fun getHeader(): HeaderLayout = header

    fun getLocationButtonController(): LocationButtonController = locationButtonController

    fun getLandscapeButtonController(): LandscapeButtonController = landscapeButtonController

    fun getThreadController(): ThreadController = screen.threadController

    fun dispose() {
        locationButtonController.onTitles.remove(titleListener)
        locationButtonController.dispose()
        overflowMenuController.dispose()
        landscapeButtonController.dispose()
    }
}
