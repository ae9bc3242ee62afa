package scene

import app.core2.App
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The model the main screen shows: its own [location] (selected independently of the host's
 * selection, on the GL thread), the weather at the shown moment and the controller that keeps the
 * moment live. Active while the screen is running.
 */
class GlModel(val app: App) {
    val location = Location(YoModel.locationManager, "app")
    @JvmField
    val locationModel = LocationModel(location)
    var isActive = false
        private set

    init {
        app.view.landscapeController.landscapeContainer.timeMoment = locationModel.moment
    }

    fun getMomentModel() = locationModel.momentModel

    fun setActive(active: Boolean) {
        if (isActive == active) return
        isActive = active
        if (active) locationModel.momentController.start() else locationModel.momentController.stop()
    }

    fun dispose() {
        setActive(false)
        locationModel.dispose()
        location.dispose()
    }

    /** The moment shown for the location, its weather, and what keeps it live. */
    class LocationModel(location: Location) {
        @JvmField
        val momentModel = MomentModel(location, "app")
        @JvmField
        val moment = momentModel.moment
        @JvmField
        val weatherController = momentModel.weatherController
        @JvmField
        val momentController = MomentController(moment)

        fun dispose() {
            momentController.dispose()
            momentModel.dispose()
        }
    }
}
