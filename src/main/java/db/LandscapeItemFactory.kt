package db

import items.LandscapeItem
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

object LandscapeItemFactory {
    /** The item of a showcase landscape, listed in group [groupId]; its id is the landscape's server URL. */
    @JvmStatic
    fun create(groupId: String, landscape: ShowcaseLandscapeModel): LandscapeItem =
        LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl(landscape.id.toString()), groupId).also { it.title = landscape.name }

    /** The item of a known landscape, listed in group [groupId], titled with its manifest's name. */
    @JvmStatic
    fun create(groupId: String, info: LandscapeInfo): LandscapeItem =
        LandscapeItem(info.id, groupId).also { it.info = info; it.title = info.manifest?.name }
}
