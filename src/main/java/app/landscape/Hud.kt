package app.landscape

/**
 * The HUD's swipeable top panel: header, forecast strip and time bar. Swiping it up hides them and
 * opens the inspector folder (HudScreen.onSwipeStart/onSwipeProgress/onSwipeFinish).
 */
class Hud(screen: HudScreen) : SwipeablePanel(screen) {
    init {
        name = "hud"
    }
}
