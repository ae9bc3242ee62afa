package sidebar

/** A button of the main screen's side bar; the app opens its menu next to it. */
open class SidebarButtonView
