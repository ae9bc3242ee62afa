package app.landscape

/**
 * Slot of the HUD for the alarm prompt; the screen declares it, nothing here fills it yet.
 */
class AlarmPromptController(private val screen: HudScreen)
