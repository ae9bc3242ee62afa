package locationsearch

import app.core.YoHost
import locale.RtlConfig
import rs.lib.mp.event.EventSignal
import searchevent.OpenActivityEvent
import searchevent.PermissionRequestEvent
import searchevent.ToastEvent
import searchresult.LocationSelection
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationSearchTask
import yo.lib.mp.model.location.ServerLocationInfo

/**
 * The location search's state and what it tells its host: the location chosen, close requests,
 * activities and permissions it needs, and toasts.
 */
class LocationSearchViewModel(private val initialHomeSearch: Boolean, var isBusy: Boolean) {
    @JvmField val onRecreate = EventSignal<Any?>()
    @JvmField val onClose = EventSignal<Boolean>()
    @JvmField val onLocationSelected = EventSignal<LocationSelection>()
    @JvmField val onOpenActivity = EventSignal<OpenActivityEvent>()
    @JvmField val onPermissionRequest = EventSignal<PermissionRequestEvent>()
    @JvmField val onSearchOpened = EventSignal<Any?>()
    @JvmField val onSearchClosed = EventSignal<Any?>()
    @JvmField val onToast = EventSignal<ToastEvent>()
    @JvmField val onItemsChange = EventSignal<Any?>()

    /** The name filter typed or spoken. */
    val query: String
        get() = filter
    private var filter = ""
    /** Places the location server found for the query (none for an empty query). */
    private var found: List<ServerLocationInfo> = emptyList()
    private var searchTask: LocationSearchTask? = null

    fun isInitialHomeSearch() = initialHomeSearch

    fun setQuery(text: String) {
        if (filter == text) return
        filter = text
        searchTask?.cancel()
        searchTask = null
        found = emptyList()
        onItemsChange.dispatch(null)
        if (text.isBlank()) return
        // The server's answer replaces the places shown; a failed search is told in a toast.
        val task = LocationSearchTask(text.trim())
        searchTask = task
        task.onFinishSignal.add {
            if (searchTask != task) return@add
            searchTask = null
            if (task.error != null) onToast.dispatch(ToastEvent(RtlConfig.get("Error"), 0)) else found = task.results
            onItemsChange.dispatch(null)
        }
        task.start()
    }

    /** Speech recognition heard [text]: it becomes the name filter. */
    fun onVoiceResult(text: String) = setQuery(text)

    /**
     * Ids of the locations offered: home first, then the recent ones, those matching [query] by name,
     * then the places the server found for it.
     */
    fun findLocationIds(): List<String> {
        val manager = YoHost.getInstance().model.locationManager
        val ids = LinkedHashSet<String>()
        manager.resolveHomeId()?.let { ids.add(it) }
        ids.addAll(manager.getRecentIds())
        val q = query.trim()
        return ids.filter { q.isEmpty() || LocationInfoCollection.getOrNull(it)?.name?.contains(q, ignoreCase = true) == true } +
            found.map { it.id }.filter { it !in ids }
    }

    fun formatTitle(id: String): String = (LocationInfoCollection.getOrNull(id) ?: found.find { it.id == id }?.let { LocationInfo(it) })?.formatTitleWithSubtitle() ?: id

    /** The user picked a location (a found place becomes known): the host selects it and the search closes. */
    fun selectLocation(id: String) {
        if (LocationInfoCollection.getOrNull(id) == null) found.find { it.id == id }?.let { LocationInfo(it).apply() }
        val selection = LocationSelection(id)
        // Only the first home choice closes to home; another place is shown itself.
        selection.closeAfterChange = initialHomeSearch
        selection.userFixedHome = initialHomeSearch
        onLocationSelected.dispatch(selection)
        onClose.dispatch(true)
    }

    /** Back closes the search, unless home is still to be chosen. */
    fun onBackPressed(): Boolean {
        if (initialHomeSearch && YoHost.getInstance().model.locationManager.fixedHomeId == null) return true
        onClose.dispatch(true)
        return true
    }

    /** The weather settings screen closed: the titles shown may have changed. */
    fun onSettingsResult() {
        onItemsChange.dispatch(null)
    }

    /** The location properties screen closed with [locationId] (null when it returned none). */
    fun onLocationPropertiesResult(locationId: String?) {
        onItemsChange.dispatch(null)
    }
}
