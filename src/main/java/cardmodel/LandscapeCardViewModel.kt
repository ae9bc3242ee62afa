package cardmodel

import androidx.lifecycle.ViewModel
import items.LandscapeItem
import livedata.LiveValue
import model.BooleanProperty
import organizer.LandscapeUi
import platform.Logger
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi

/** The card's landscape item, the menu it offers and its property switches. */
class LandscapeCardViewModel : ViewModel() {
    private val item = LiveValue<LandscapeItem?>(null)
    private val menuState = LiveValue<LandscapeUi?>(null)
    private val properties = ArrayList<BooleanProperty>()
    var locationId: String? = null
        private set

    fun setLocationId(id: String) {
        locationId = id
    }

    fun item() = item

    fun menuState(): LiveValue<LandscapeUi?> {
        if (menuState.value == null) item.value?.let { menuState.value = LandscapeUi.create(it) }
        return menuState
    }

    fun properties(): List<Any> = properties

    /** Builds the menu for the item shown; a new item (after a save) rebuilds it. */
    fun start() {
        item.value?.let { menuState.value = LandscapeUi.create(it) }
        item.observe { if (it != null) menuState.value = LandscapeUi.create(it) }
    }

    fun setPropertyValue(index: Int, value: Boolean) {
        properties[index].setOn(value)
    }

    fun onSurpriseItemSelected(item: LandscapeSurpriseMenuUi.Item) {
        Logger.info("LandscapeCardViewModel", "surprise: " + item.label)
    }
}
