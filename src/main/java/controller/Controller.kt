package controller

import app.core2.App
import app.guide.TouchInspectorTutorial
import app.guide.TutorialHudSwipeController
import app.guide.TutorialTimeSwipeController

/** Owns the main screen's controllers for as long as the app's view lives. */
class Controller(val app: App) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }

    /** The GL tutorials of the main screen, made on first use. */
    val inspectorTutorial by lazy { TouchInspectorTutorial(app) }
    val tutorialHost by lazy { TutorialHudSwipeController(app) }
    val timeSwipeController by lazy { TutorialTimeSwipeController(app) }
}
