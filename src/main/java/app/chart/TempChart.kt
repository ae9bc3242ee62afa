package app.chart

import rs.lib.mp.gl.ui.Control
import text.FontStyle

/**
 * Temperature chart of the forecast summary; the theme gives it its font.
 */
class TempChart : Control() {
    var fontStyle: FontStyle? = null
}
