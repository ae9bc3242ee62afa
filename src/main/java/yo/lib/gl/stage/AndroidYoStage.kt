/*
 * Android stage that adds a lazily created weather UI and weather icon picker, a glyph font
 * manager built on the GL renderer, and key input routing from Android KeyEvents into the stage.
 */
package yo.lib.gl.stage

import android.view.KeyEvent
import app.font.GlyphFontManager
import input.YoKeyEvent
import render.GlRenderer
import rs.lib.mp.gl.ui.UiFocusManager
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import text.FontManager
import yo.lib.gl.ui.weather.WeatherUi
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.weather.icon.WeatherIconPicker

class AndroidYoStage(renderer: Renderer) : CoreStage(renderer) {

    val weatherUi: WeatherUi by lazy {
        WeatherUi()
    }

    val weatherIconPicker: WeatherIconPicker by lazy {
        WeatherIconPicker()
    }

    override fun doCreateFontManager(): FontManager {
        // The cast throws ClassCastException if the stage was given a renderer that is not a
        // GlRenderer.
        return GlyphFontManager(renderer as GlRenderer)
    }

    /**
     * Reading the lazy properties here creates them if they were never used, so dispose always
     * builds and then disposes both objects.
     */
    override fun doDispose() {
        weatherUi.dispose()
        weatherIconPicker.dispose()
        super.doDispose()
    }

    fun onKeyEvent(event: KeyEvent, timestamp: Long): Boolean {
        val keyEvent = YoKeyEvent(event, timestamp)
        // onKey listeners get the event first, and if any of them marks it consumed, the focus
        // manager never sees it.
        this.onKey.dispatch(keyEvent)
        if (keyEvent.consumed) {
            return true
        }
        return (uiManager.focusManager as UiFocusManager).handleKeyEvent(keyEvent)
    }

    companion object {

        @JvmStatic
        val threadInstance: AndroidYoStage
            get() = Stage.threadInstance as AndroidYoStage
    }
}
