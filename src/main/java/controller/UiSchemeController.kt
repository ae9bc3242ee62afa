package controller

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiManager
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * Picks the HUD's colour scheme from the landscape's light: over a dark (night) landscape the
 * panels get denser backgrounds and the text is dimmed a little.
 */
class UiSchemeController(private val uiManager: UiManager, private val host: LandscapeContainer) {
    private val listener = EventListener<Any?> { update() }

    fun start() {
        host.changeDispatcher.add(listener)
        host.context.changeSignal.add(listener)
        update()
    }

    private fun update() {
        val dark = host.context.light.isDark()
        val name = if (dark) "dark" else "light"
        if (uiManager.getScheme() == name) return
        uiManager.setScheme(name, if (dark) DARK else LIGHT)
    }

    fun dispose() {
        host.changeDispatcher.remove(listener)
        host.context.changeSignal.remove(listener)
    }

    private companion object {
        val LIGHT = mapOf<String, Any>("color" to 0xffffff, "alpha" to 1f, "backgroundColor" to 0x000000,
            "backgroundAlpha" to 0.3f, "darkBackgroundColor" to 0x000000, "darkBackgroundAlpha" to 0.5f)
        val DARK = mapOf<String, Any>("color" to 0xffffff, "alpha" to 0.85f, "backgroundColor" to 0x000000,
            "backgroundAlpha" to 0.5f, "darkBackgroundColor" to 0x000000, "darkBackgroundAlpha" to 0.7f)
    }
}
