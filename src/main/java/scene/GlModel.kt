package scene

import app.core2.App
import rs.lib.mp.event.EventListener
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
        // The landscape shows the screen's moment, at the location's place.
        val landscapeContext = app.view.landscapeController.landscapeContext
        locationModel.moment.onChange.add(EventListener<Any?> {
            val moment = locationModel.moment
            val place = location.info?.earthPosition
            landscapeContext.setTime(moment.getTime(), Math.round(moment.getTimeZone() * 60),
                place?.latitude ?: landscapeContext.latitude, place?.longitude ?: landscapeContext.longitude)
        })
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
