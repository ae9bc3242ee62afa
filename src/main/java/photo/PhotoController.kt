package photo

import app.core2.App

/** The main screen's side of photo landscapes, made on demand. */
class PhotoController(val app: App)
