package app.landscape

/**
 * First widget of the info flow: the landscape's load status (message, progress, Retry) while the
 * landscape content is loading or failed.
 */
class ForecastTile(host: HudScreen) : LandscapePanel(host.app.getLandscapeContainer())
