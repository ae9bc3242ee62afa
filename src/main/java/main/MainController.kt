package main

/**
 * What the HUD asks of the screen's host (App.getHost()).
 */
interface MainController {
    fun showDebugTools()

    fun updateOptions()
}
