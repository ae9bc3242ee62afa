package app.landscape

/**
 * Optional extra widget of the HUD (HudScreen.extraController), unset on this screen.
 */
class ExtraController
