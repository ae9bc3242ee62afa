/*
 * open() resolves the selected location, registers the result listener under REQUEST_CODE before
 * it starts the radar, and the listener fires onClose once the radar returns.
 */
package radarview

import activityresult.ActivityResultController
import app.core.YoHost
import app.landscape.organizer.MainFragment
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.location.LocationInfoCollection
import yo.radar.RadarActivity

/** Opens the weather radar for the selected location; [onClose] fires when the radar screen has closed. */
class RadarViewController(private val fragment: MainFragment) {
    companion object {
        const val REQUEST_CODE = 23
    }

    @JvmField
    val onClose = EventSignal<Event>()

    private val resultListener = object : EventListener<ActivityResultController.Result> {
        override fun onEvent(value: ActivityResultController.Result) {
            // The listener removes itself, so each open() leaves exactly one registration, which
            // the next call adds again.
            fragment.activityResultHandler.removeListener(REQUEST_CODE, this)
            onClose.dispatch(Event("close"))
        }
    }

    fun open() {
        val manager = YoHost.getInstance().model.locationManager
        val id = manager.resolveId(manager.selectedId)
        val info = LocationInfoCollection.get(id)
        val position = info.earthPosition
        val intent = RadarActivity.createIntent(fragment.requireContext(), position.latitude, position.longitude, RadarActivity.resolveRadarCategory(info), id)
        val results = fragment.activityResultHandler
        results.addListener(REQUEST_CODE, resultListener)
        results.startActivityForResult(REQUEST_CODE, fragment, intent)
    }

    fun dispose() {
        fragment.activityResultHandler?.removeListener(REQUEST_CODE, resultListener)
        onClose.removeAll()
    }
}
