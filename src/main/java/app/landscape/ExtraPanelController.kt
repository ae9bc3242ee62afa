package app.landscape

/**
 * Optional extra panel of the HUD (HudScreen.extraPanelController), unset on this screen.
 */
class ExtraPanelController
