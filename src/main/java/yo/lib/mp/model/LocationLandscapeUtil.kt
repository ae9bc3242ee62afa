/*
 * Both functions walk a location's server landscape items, resolve each short id to a landscape
 * record, and skip records that are missing or already notified. findLandscapesToNotifyAbout only
 * collects those ids, while markAllLandscapesNotified flags and persists the same set, so calling
 * it afterwards clears what was just reported. Both need a non-UI thread and do nothing for a null
 * id or an empty item list.
 */
package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.location.LocationInfoCollection
import platform.Platform

object LocationLandscapeUtil {
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        Platform.get().assertNotUiThread()
        if (locationId == null) {
            return emptyArray()
        }
        val locationInfo = LocationInfoCollection.get(locationId)
        val items = locationInfo.getServerInfo().landscapeItems
        if (items == null || items.isEmpty()) {
            return emptyArray()
        }
        val list = ArrayList<String>()
        for (item in items) {
            // A null short id throws IllegalStateException instead of being skipped.
            val landscapeId = checkNotNull(item.getShortId())
            val landscapeInfo = LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(landscapeId)) ?: continue
            if (landscapeInfo.isNotified()) continue
            list.add(landscapeId)
        }
        return list.toTypedArray()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        Platform.get().assertNotUiThread()
        if (locationId == null) {
            return
        }
        val locationInfo = LocationInfoCollection.get(locationId)
        val items = locationInfo.getServerInfo().landscapeItems
        if (items == null || items.isEmpty()) {
            return
        }
        for (item in items) {
            val landscapeId = checkNotNull(item.getShortId())
            val landscapeInfo = LandscapeInfoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(landscapeId)) ?: continue
            if (landscapeInfo.isNotified()) continue
            landscapeInfo.setNotified(true)
            landscapeInfo.apply()
        }
        // Each changed record is applied on its own, then the collection is applied once after the
        // loop.
        LandscapeInfoCollection.apply()
    }
}
