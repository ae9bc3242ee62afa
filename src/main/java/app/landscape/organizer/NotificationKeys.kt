package app.landscape.organizer

/** Extras of a notification's intent. */
object NotificationKeys {
    const val TITLE = "title"
    const val TEXT = "text"
    const val TYPE = "type"
}
