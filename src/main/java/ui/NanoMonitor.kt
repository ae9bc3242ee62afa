package ui

import bd.LandscapeContext

/**
 * Frame-time monitor of the landscape context, kept for the HUD's lifetime.
 */
class NanoMonitor(private val context: LandscapeContext) {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
