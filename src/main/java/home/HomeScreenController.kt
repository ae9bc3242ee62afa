package home

import platform.Platform
import widget.WidgetUpdater

/** Keeps the home-screen widgets up to date once the model has loaded. */
class HomeScreenController {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        WidgetUpdater.updateAll(Platform.getContext())
    }
}
