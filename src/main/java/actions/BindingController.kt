package actions

import locale.RtlConfig
import model.BindingDialogEvent
import model.BindingItem
import organizer.BindingPropertyState
import rs.lib.mp.event.EventSignal

/**
 * "Where to show the landscape?" for a geo-located place: wherever the user is (1) or only in this
 * city (2). The row shows the choice; a click opens the dialog, whose OK makes the selection the
 * choice. [isChanged] tells whether the choice differs from the binding the card was opened with.
 */
class BindingController {
    val onPropertyChange = EventSignal<BindingPropertyState>()
    val onDialogChange = EventSignal<BindingDialogEvent>()
    var isGeoLocation = false
    var locationName: String? = null
    private var initialType = CURRENT_LOCATION
    private var type = CURRENT_LOCATION
    private var dialogIndex = -1
    private var started = false

    val isChanged: Boolean
        get() = type != initialType

    fun setBindingType(type: Int) {
        initialType = if (type == CITY) CITY else CURRENT_LOCATION
        this.type = initialType
    }

    fun getBindingPropItem() = type

    private fun items() = listOf(
        BindingItem(CURRENT_LOCATION, RtlConfig.get("Current location")),
        BindingItem(CITY, locationName ?: RtlConfig.get("This location")))

    fun start() {
        started = true
        firePropertyState()
    }

    fun onPropertyClick() {
        if (!started) return
        dialogIndex = items().indexOfFirst { it.id == type }
        onDialogChange.dispatch(BindingDialogEvent(true, items(), dialogIndex, null))
    }

    fun selectItem(index: Int) {
        dialogIndex = index
        onDialogChange.dispatch(BindingDialogEvent(true, items(), index, null))
    }

    fun onDialogOk() {
        if (dialogIndex >= 0) type = items()[dialogIndex].id
        dialogIndex = -1
        onDialogChange.dispatch(BindingDialogEvent(false, null, -1, null))
        firePropertyState()
    }

    fun onDialogDismissed() {
        dialogIndex = -1
    }

    private fun firePropertyState() {
        onPropertyChange.dispatch(BindingPropertyState(isGeoLocation, items().first { it.id == type }.title))
    }

    fun dispose() {
        started = false
        onPropertyChange.removeAll()
        onDialogChange.removeAll()
    }

    companion object {
        const val CURRENT_LOCATION = 1
        const val CITY = 2
    }
}
