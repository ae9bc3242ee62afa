package yo.lib.mp.model

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/** Picks the landscape shown for a location; the host's manager adds the random landscape. */
abstract class YoLandscapeManager {
    abstract fun findLandscapeIdForLocationId(locationId: String): String

    abstract fun resolveLandscapeIdForLocationId(locationId: String): String

    open fun resolveLandscapeId(landscapeId: String?): String? = landscapeId?.let { LandscapeInfo.normalizeId(it) }

    /** The address a landscape is served from: server landscapes by short id, others as they are. */
    open fun getLandscapeUrl(landscapeId: String?): String? {
        val id = resolveLandscapeId(landscapeId) ?: return null
        return if (LandscapeInfo.isRemote(id)) LandscapeServer.resolvePhotoLandscapeUrl(LandscapeServer.parseShortId(id)) else id
    }
}
