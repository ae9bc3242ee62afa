/*
 * Builds the groups of new landscapes shown by a guide from the showcase model, and marks them as
 * seen only after the guide completes. loadShowcase composes at once when the showcase is loaded;
 * otherwise it reads the database and composes when reading finishes, posting the result to
 * showcaseItems. composeItemList records everything it shows in a PendingUpdate. onGuideFinish,
 * when not cancelled, clears the notification preference and flushes that record, setting
 * isNotified on landscapes and groups and saving them.
 */
package app.guide

import androidx.lifecycle.ViewModel
import callback.Callback
import common.LogBuffer
import platform.Logger
import db.LandscapeItemFactory
import locale.RtlConfig
import items.ItemGroup
import items.LandscapeItem
import rs.lib.mp.event.ObservableValue
import settings.Prefs
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

class NewLandscapeViewModel : ViewModel() {
    @JvmField val showcaseItems = ObservableValue<List<ItemGroup>?>(null)
    @JvmField val landscapeItemEvent = ObservableValue<LandscapeItem>(null)

    /**
     * Holds the last non-empty composition until onGuideFinish flushes it; a later composition
     * with content replaces it.
     */
    private var pendingUpdate: PendingUpdate? = null

    /**
     * Posts the given landscape item to [landscapeItemEvent].
     * @param item
     */
    fun postLandscapeItem(item: LandscapeItem) {
        landscapeItemEvent.post(item)
    }

    fun composeItemList(): List<ItemGroup> {
        val start = System.currentTimeMillis()
        val result: MutableList<ItemGroup> = ArrayList<ItemGroup>()

        // The "newww" id marks this collecting group; initialLandscapeId relies on it, and
        // collected items are created with the same group id.
        val newLandscapesGroup = ItemGroup("newww", RtlConfig.translate("Landscapes"))
        newLandscapesGroup.items = ArrayList<LandscapeItem>()

        val showcaseModel = YoModel.showcaseRepo.getShowcaseModel()

        val itemsToUpdate = PendingUpdate()

        Logger.logf("NewLandscapeViewModel", "composeItemList: processing %d groups", showcaseModel.groups.size)
        // Iterates a copy taken while holding the model's monitor, the same lock that
        // markGroupsNotified takes when searching groups.
        for (showcaseGroup in synchronized(showcaseModel) { showcaseModel.groups.toList() }) {
            val localModel = showcaseGroup.localModel
            val groupIdText = java.lang.Long.toString(showcaseGroup.groupId)
            // A group gets its own category only when it is new, not yet notified and has at least
            // one landscape, and then its landscapes are not checked one by one. For example, a
            // new group with 3 landscapes yields a 3-item group, while an empty new group falls
            // through to the per-landscape check below.
            if (localModel.isNew && !localModel.isNotified && !showcaseGroup.serverModel.landscapes.isEmpty()) {
                // create new group
                val group = ItemGroup(groupIdText, RtlConfig.translate(showcaseGroup.serverModel.name))
                val items = group.items
                items.clear()
                items.addAll(createItems(groupIdText, showcaseGroup.serverModel.landscapes))
                result.add(group)

                itemsToUpdate.groups.add(showcaseGroup)

                continue
            }

            // collect new landscapes into group "New landscapes"
            val newLandscapes = ArrayList<LandscapeItem>()
            collectNewLandscapes(showcaseGroup) { landscapeItem ->
                addLandscapeItemIfNew(itemsToUpdate, newLandscapes, landscapeItem)
            }

            if (!newLandscapes.isEmpty()) {
                newLandscapesGroup.items.addAll(newLandscapes)
            }
        }

        if (!newLandscapesGroup.items.isEmpty()) {
            // The collecting group is always placed first, ahead of the whole-group categories
            // added in the loop.
            result.add(0, newLandscapesGroup)
        }

        Logger.logf(
            "NewLandscapeViewModel",
            "composeItemList: finished in %d ms, landscapes=%d, categories %d",
            System.currentTimeMillis() - start,
            newLandscapesGroup.items.size,
            result.size
        )

        // items are marked as notified when the guide finishes
        if (!itemsToUpdate.isEmpty) {
            pendingUpdate = itemsToUpdate
        }
        return result
    }

    private fun addLandscapeItemIfNew(
        itemsToUpdate: PendingUpdate,
        newItems: MutableList<LandscapeItem>,
        landscapeItem: LandscapeItem
    ) {
        // skip items that are already collected
        if (itemsToUpdate.landscapeItems.contains(landscapeItem)) {
            return
        }

        // Recording the item both schedules it for marking and makes later groups skip a landscape
        // that appears more than once, so it is listed only under the first group visited.
        newItems.add(landscapeItem)
        itemsToUpdate.landscapeItems.add(landscapeItem)
    }

    private fun collectNewLandscapes(showcaseGroup: GroupModel, onItem: Callback<LandscapeItem>) {
        for (i in showcaseGroup.serverModel.landscapes.indices) {
            val landscape = showcaseGroup.serverModel.landscapes[i]
            // The server's numeric id is turned into a landscape id before lookup. Landscapes
            // without local info, not new, or already notified are skipped.
            val id = LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(landscape.id))
            val info = LandscapeInfoCollection.get(id)
            if (info == null || !info.isNew || info.isNotified) {
                continue
            }
            val item = LandscapeItemFactory.create("newww", landscape)
            onItem.call(item)
        }
    }

    private fun markGroupsNotified(groups: List<GroupModel>) {
        if (groups.isEmpty()) return

        val start = System.currentTimeMillis()

        val showcaseRepo = YoModel.showcaseRepo
        val showcaseModel = showcaseRepo.getShowcaseModel()

        for (groupModel in groups) {
            // The index only confirms that a group with this groupId is still in the model; the
            // flag is set on the passed GroupModel object.
            val i = synchronized(showcaseModel) { showcaseModel.groups.indexOfFirst { it.groupId == groupModel.groupId } }
            if (i == -1) continue

            groupModel.localModel.isNotified = true
        }

        Logger.logf(
            "NewLandscapeViewModel",
            "updateGroups: items %d in %d ms",
            groups.size,
            System.currentTimeMillis() - start
        )

        // One asynchronous write follows all the flag changes instead of one write per group.
        showcaseRepo.writeAsync()
    }

    private fun markLandscapesNotified(landscapeItems: List<LandscapeItem>) {
        if (landscapeItems.isEmpty()) return

        val start = System.currentTimeMillis()

        for (landscapeItem in landscapeItems) {
            val landscapeInfo = LandscapeInfoCollection.get(landscapeItem.landscapeId) ?: continue
            // Each landscape's info is applied individually, unlike groups, which share one
            // repository write.
            landscapeInfo.isNotified = true
            landscapeInfo.apply()
        }

        Logger.logf(
            "NewLandscapeViewModel",
            "updateLandscapeInfos: items %d in %d ms",
            landscapeItems.size,
            System.currentTimeMillis() - start
        )
    }

    private fun flushPendingUpdates() {
        // Landscapes are marked before groups, and clearing the field makes a second call do
        // nothing.
        pendingUpdate?.let {
            markLandscapesNotified(it.landscapeItems)
            markGroupsNotified(it.groups)
            pendingUpdate = null
        }
    }

    /**
     * Loads showcase from the database if needed.
     */
    fun loadShowcase() {
        val repository = YoModel.showcaseRepo
        // When the model is already loaded, composition runs synchronously in this call.
        if (repository.getShowcaseModel().isLoaded()) {
            showcaseItems.post(composeItemList())
            return
        }
        repository.readShowcaseDatabase()
        repository.onReadShowcaseFinished.add { _ ->
            showcaseItems.post(composeItemList())
        }
    }

    val initialLandscapeId: String?
        /**
         * Returns the landscape id of the first item of the first category, skipping the new landscapes
         * category when other categories follow, or null.
         */
        get() {
            // Examples: [newww, A] gives the first item of A, [newww] gives the first item of
            // newww, and [A, B] gives the first item of A.
            val list = showcaseItems.lastValue()
            if (list == null || list.isEmpty()) {
                return null
            }
            val category = list[0]
            return if (category.id == "newww" && list.size != 1) {
                val group = list[1] // next category after new landscapes
                group.items[0].landscapeId
            } else category.items[0]
                .landscapeId
        }

    /**
     * Called when the new landscape guide finishes.
     */
    fun onGuideFinish(cancelled: Boolean) {
        Logger.logf("NewLandscapeViewModel", "onGuideFinish: cancelled=%b", cancelled)

        // The log buffer is cleared whether or not the guide was cancelled.
        val logBuffer = LogBuffer.instance()
        logBuffer.clear()

        // A cancel keeps pendingUpdate, so a later uncancelled finish can still flush it unless a
        // newer composition replaces it.
        if (cancelled) {
            return
        }

        // clear the pending notification flag
        Prefs.setBoolean("new_landscapes_notification_pending", false)

        flushPendingUpdates()
    }

    private class PendingUpdate {
        val landscapeItems: MutableList<LandscapeItem> = ArrayList()
        val groups: MutableList<GroupModel> = ArrayList()

        /**
         * True only when there are no landscapes and no groups to mark, which composeItemList uses
         * to avoid storing a pending update.
         */
        val isEmpty: Boolean
            get() = landscapeItems.isEmpty() && groups.isEmpty()
    }

    companion object {
        /**
         * Items keep the server's landscape order and carry the given group id.
         */
        private fun createItems(groupId: String, landscapes: List<ShowcaseLandscapeModel>): List<LandscapeItem> {
            val items: MutableList<LandscapeItem> = ArrayList()
            for (i in landscapes.indices) {
                val landscape = landscapes[i]

                val item = LandscapeItemFactory.create(groupId, landscape)
                items.add(item)
            }
            return items
        }
    }
}
