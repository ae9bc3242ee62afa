package organizer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import bundles.CategoryArgs
import db.LandscapeItemFactory
import events.CategorySelectEvent
import items.ItemGroup
import items.LandscapeItem
import locale.RtlConfig
import results.OrganizerArgs
import results.OrganizerResult
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel

/**
 * The landscape organizer's state: the user's own and recent landscapes and the showcase groups as
 * lists of items (the landscape in use marked, premium ones locked unless the licence or their trial
 * opens them), the card to open, and the result the organizer closes with.
 */
class LandscapeOrganizerViewModel : ViewModel() {
    private val resultData = ResultLiveData()
    private val removeRequest = MutableLiveData<Boolean>()
    private val categorySelected = EventSignal<CategorySelectEvent?>()
    /** The groups to show, rebuilt from the showcase. */
    @JvmField
    val groups = MutableLiveData<List<ItemGroup>>()
    /** Told with the item whose card is to open, and whether at its comments. */
    @JvmField
    val onOpenCard = EventSignal<Pair<LandscapeItem, Boolean>>()
    var args = OrganizerArgs(null, false, false)
        private set
    private var builtForFree: Boolean? = null
    private var cardPending = false
    private var downloadRequested = false

    private val showcaseReadListener = EventListener<Event> { load() }

    fun getResultData(): LiveData<OrganizerResult> = resultData

    fun getRemoveRequest(): LiveData<Boolean> = removeRequest

    fun getCategorySelected() = categorySelected

    fun applyArguments(arguments: Bundle?) {
        args = OrganizerArgs.fromBundle(arguments)
        cardPending = args.openCard
        load()
    }

    /** New arguments for the organizer that is already open; null leaves it as it is. */
    fun onNewArguments(data: Bundle?) {
        if (data != null) applyArguments(data)
    }

    /** The lists were built for another licence (bought or lapsed since): the organizer is built anew. */
    fun isReopenRequired(requestArgs: OrganizerArgs): Boolean {
        val built = builtForFree ?: return false
        return built != YoModel.licenseManager.isFree()
    }

    /**
     * Reads the saved showcase the first time, then builds [groups] from it; the showcase is also
     * downloaded from the landscape server once for this organizer, and the lists built again.
     */
    fun load() {
        val repo = YoModel.showcaseRepo
        if (!repo.getShowcaseModel().isLoaded()) {
            repo.onReadShowcaseFinished.addOnce(showcaseReadListener)
            repo.readShowcaseDatabase()
            return
        }
        if (!downloadRequested) {
            downloadRequested = true
            repo.onReadShowcaseFinished.addOnce(showcaseReadListener)
            repo.downloadShowcase()
        }
        val free = YoModel.licenseManager.isFree()
        builtForFree = free
        val result = ArrayList<ItemGroup>()
        // The download just asked for replaces the groups on its own thread, under the model's lock.
        for (g in synchronized(repo.getShowcaseModel()) { repo.getShowcaseModel().groups.toList() }) {
            val group = ItemGroup(g.serverModel.id.toString(), g.serverModel.name)
            for (l in g.serverModel.landscapes) {
                group.items.add(createItem(group.id, l))
            }
            result.add(group)
        }
        result.addAll(0, createOwnGroups(result))
        groups.value = result
        if (cardPending) {
            cardPending = false
            val id = args.selectedLandscapeId
            if (id != null) onOpenCard.dispatch(Pair(findItem(id) ?: mark(LandscapeItem(resolveLandscapeId(id), "")), args.openComments))
        }
    }

    /**
     * The user's own landscapes (files on the device: imported or made from a photo) in group
     * "author", and the server landscapes opened lately in group "recent" (each open sets when its
     * downloaded files expire: the latest first), each group listed when it has any. A recent one
     * takes its name and premium mark from the showcase when listed there.
     */
    private fun createOwnGroups(showcase: List<ItemGroup>): List<ItemGroup> {
        val infos = LandscapeInfoCollection.getAll()
        val author = ItemGroup("author", RtlConfig.translate("My landscapes"))
        for (info in infos.filter { LandscapeInfo.isLocal(it.id) || LandscapeInfo.isContentUrl(it.id) }) {
            author.items.add(mark(LandscapeItemFactory.create(author.id, info)))
        }
        val recent = ItemGroup("recent", RtlConfig.translate("Recent"))
        for (info in infos.filter { LandscapeInfo.isRemote(it.id) && it.filesExpirationGmt != 0L }.sortedByDescending { it.filesExpirationGmt }) {
            val item = LandscapeItemFactory.create(recent.id, info)
            val listed = showcase.firstNotNullOfOrNull { g -> g.items.find { normalize(it.landscapeId) == normalize(info.id) } }
            if (listed != null) {
                item.title = item.title ?: listed.title
                item.isPremium = listed.isPremium
            }
            recent.items.add(mark(item))
        }
        return listOf(author, recent).filter { it.items.isNotEmpty() }
    }

    private fun createItem(groupId: String, l: ShowcaseLandscapeModel): LandscapeItem {
        val item = LandscapeItem(LandscapeServer.resolvePhotoLandscapeUrl(l.id.toString()), groupId)
        item.title = l.name
        item.isPremium = l.premium
        return mark(item)
    }

    /**
     * Marks the item in use and locks a premium one unless the licence or its trial opens it. The
     * app knows each listed landscape from here on: its card reads the info from the collection.
     */
    private fun mark(item: LandscapeItem): LandscapeItem {
        item.isSelected = args.selectedLandscapeId != null && normalize(item.landscapeId) == normalize(args.selectedLandscapeId)
        val info = LandscapeInfoCollection.get(item.landscapeId) ?: LandscapeInfo(item.landscapeId).also { LandscapeInfoCollection.put(it) }
        val trialDays = info.trialDaysCounter
        item.isUnlocked = !item.isPremium || !YoModel.licenseManager.isFree() || trialDays > 0
        return item
    }

    fun findItem(landscapeId: String): LandscapeItem? {
        val id = normalize(landscapeId)
        return groups.value?.firstNotNullOfOrNull { g -> g.items.find { normalize(it.landscapeId) == id } }
    }

    /** An item tapped in the lists (or a category): its card opens. */
    fun selectItem(item: LandscapeItem) {
        onOpenCard.dispatch(Pair(item, false))
    }

    fun setCategoryItems(items: List<LandscapeItem>?) {
        items?.forEach { mark(it) }
    }

    fun onItemChanged(item: LandscapeItem) = replaceItem(mark(item))

    fun onItemUpdated(item: LandscapeItem) = replaceItem(item)

    private fun replaceItem(item: LandscapeItem) {
        val current = groups.value ?: return
        for (g in current) {
            val i = g.items.indexOf(item)
            if (i >= 0) g.items[i] = item
        }
        groups.value = current
    }

    /** Opens the category screen of a group. */
    fun openCategory(categoryId: String) {
        val group = groups.value?.find { it.id == categoryId } ?: return
        categorySelected.dispatch(CategorySelectEvent(CategoryArgs(group.id, group.title, ArrayList(group.items))))
    }

    fun reset() {
        load()
    }

    /**
     * The card closed. RESULT_OK with the landscape's address selects it (a locked premium one asks
     * for the subscription instead, code 12). The card's code 12 (its landscape deleted) closes the
     * organizer and asks its host to remove it, so the next one lists what is left; anything else
     * leaves the organizer open.
     */
    fun onCardResult(resultCode: Int, data: Intent?) {
        if (resultCode == 12) {
            cancel()
            removeRequest.value = true
            return
        }
        if (resultCode != Activity.RESULT_OK || data == null) return
        val landscapeId = data.dataString ?: return
        val unlocked = data.getBooleanExtra("extra_landscape_unlocked", false)
        val item = findItem(landscapeId)
        if (item != null && !item.isUnlocked && !unlocked) {
            resultData.value = OrganizerResult(12)
            return
        }
        val extras = Bundle()
        extras.putString("selectedLandscapeId", landscapeId)
        extras.putBoolean("extra_landscape_unlocked", unlocked)
        extras.putBoolean("extra_landscape_modified", data.getBooleanExtra("edited", false))
        extras.putBoolean("extra_select_to_geo_location", data.getBooleanExtra("isGeoLocation", false))
        resultData.value = OrganizerResult(Activity.RESULT_OK, extras)
    }

    /** Back in the organizer: it closes without a new landscape. */
    fun cancel() {
        resultData.value = OrganizerResult(Activity.RESULT_CANCELED)
    }

    override fun onCleared() {
        YoModel.showcaseRepo.onReadShowcaseFinished.remove(showcaseReadListener)
    }

    private fun normalize(id: String?): String? = if (id != null && LandscapeServer.isLandscapeUrl(id)) LandscapeServer.parseShortId(id) else id

    private fun resolveLandscapeId(id: String): String = if (id.isNotEmpty() && id.all { it.isDigit() }) LandscapeServer.resolvePhotoLandscapeUrl(id) else id

    /** Each result reaches the observers once: one that observes later does not get an old one. */
    private class ResultLiveData : MutableLiveData<OrganizerResult>() {
        private var version = 0

        override fun setValue(value: OrganizerResult?) {
            version++
            super.setValue(value)
        }

        override fun observe(owner: LifecycleOwner, observer: Observer<in OrganizerResult>) {
            var seen = version
            super.observe(owner) {
                if (seen != version) {
                    seen = version
                    observer.onChanged(it)
                }
            }
        }
    }
}
