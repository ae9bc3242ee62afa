package data

import app.core2.App

/** The developer's video-capture mode (debug menu): the shown landscape takes its scripted capture setup. */
class VideoCapture(val app: App) {
    fun start() {
        app.view.landscapeController.landscapeContainer.landscape.setupVideoCapture("menu")
    }
}
