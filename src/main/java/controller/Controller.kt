package controller

import app.core2.App

/** Owns the main screen's controllers for as long as the app's view lives. */
class Controller(val app: App) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }

    /** The GL tutorials of the main screen, made on first use. */
    val inspectorTutorial by lazy { app.guide.TouchInspectorTutorial(app) }
    val tutorialHost by lazy { app.guide.TutorialHudSwipeController(app) }
    val timeSwipeController by lazy { app.guide.TutorialTimeSwipeController(app) }
}
