package app.landscape.organizer

import widget.WidgetUpdater

/** Keeps the home-screen widgets in step with the app: they are redrawn when the app goes to the background. */
class WidgetBridge(private val fragment: MainFragment) {
    private var disposed = false

    fun onStart() {}

    fun onStop() {
        if (!disposed) WidgetUpdater.updateAll(fragment.requireContext())
    }

    /** Test hook (extra testing_widgets): redraws the widgets now. */
    fun runTest() = onStop()

    fun dispose() {
        disposed = true
    }
}
