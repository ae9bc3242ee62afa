package app.core2

import aspects.AspectLabels
import aspects.AspectStore

/** The settings' summary of the units in use, e.g. "°C, m/s, hPa, km". */
object UnitsFormatter {
    private val ASPECTS = arrayOf("temperature", "wind_speed", "pressure", "distance")

    @JvmStatic
    fun getSummary(): String {
        val editor = AspectStore.getCurrent()
        return ASPECTS.joinToString(", ") { AspectLabels.getLabel(editor.getValue(it)) }
    }
}
