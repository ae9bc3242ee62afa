package app.extra

import app.landscape.LandscapePanel
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * An extra info-flow widget; dressed by the theme like the other landscape panels.
 */
open class ExtraWidget(container: LandscapeContainer) : LandscapePanel(container)
