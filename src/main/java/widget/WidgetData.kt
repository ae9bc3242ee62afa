package widget

/** What the home-screen widgets show, held by the host for the life of the process. */
class WidgetData
