package control

import rs.lib.mp.RsError
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Gets a location ready to be shown in the container: finishes once its info is known, downloading
 * it from the location server when it is not cached.
 */
class LocationTask(@JvmField val container: LandscapeContainer, @JvmField val locationId: String) : CompositeTask() {
    init {
        name = "LocationTask, id=$locationId"
    }

    override fun doInit() {
        val resolved = YoModel.locationManager.resolveId(locationId) ?: return errorFinish(RsError("location", "Unknown location $locationId"))
        if (LocationInfoCollection.getOrNull(resolved) != null) return
        add(LocationInfoDownloadTask(ServerLocationInfoRequest(resolved)))
    }
}
