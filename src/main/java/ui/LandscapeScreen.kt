package ui

import bd.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * The landscape part of the GL screen: the container that shows the landscape, and its context.
 */
class LandscapeScreen(private val landscapeHost: LandscapeContainer) {
    fun getLandscapeHost(): LandscapeContainer = landscapeHost

    fun getLandscapeContext(): LandscapeContext = landscapeHost.context
}
