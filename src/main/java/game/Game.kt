package game

import rs.lib.mp.pixi.Container

/**
 * A mini game shown over the landscape by HudScreen.addGame/removeGame.
 */
open class Game : Container()
