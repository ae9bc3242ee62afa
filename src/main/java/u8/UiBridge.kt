package u8

import app.core2.App

/** Connects the GL-side user interface with the Android screen of [app]. */
class UiBridge(val app: App)
