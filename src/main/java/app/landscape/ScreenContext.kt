package app.landscape

import app.core2.App

/**
 * What LandscapeButtonController needs: the app, the header controller that holds the landscape
 * button ("glScreen") and the button size in dp.
 */
class ScreenContext(private val header: HeaderController) {
    @JvmField
    val buttonSize = 48

    fun getApp(): App = header.getApp()

    fun getGlScreen(): HeaderController = header
}
