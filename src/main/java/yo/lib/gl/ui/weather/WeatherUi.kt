package yo.lib.gl.ui.weather

/**
 * Per-stage holder of the weather UI (AndroidYoStage.weatherUi); disposed with the stage.
 */
class WeatherUi {
    var isDisposed = false
        private set

    fun dispose() {
        isDisposed = true
    }
}
