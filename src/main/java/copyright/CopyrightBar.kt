package copyright

import app.landscape.HudScreen

/**
 * The landscape's author line of the HUD.
 */
class CopyrightBar(private val screen: HudScreen)
