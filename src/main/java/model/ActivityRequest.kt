package model

import android.net.Uri
import android.os.Bundle

/** A screen another part asks the fragment to start: the content to open, its options and the request code. */
class ActivityRequest(@JvmField val uri: Uri?, @JvmField val options: Bundle, @JvmField val requestCode: Int)

/** One choice of the "Where to show the landscape?" dialog. */
class BindingItem(@JvmField val id: Int, @JvmField val title: String)

/** The state of the binding dialog: shown or not, its choices and the selected one. */
class BindingDialogEvent(
    @JvmField val isVisible: Boolean,
    @JvmField val items: List<BindingItem>?,
    @JvmField val selectedIndex: Int,
    @JvmField val message: String?
)

/** A landscape property shown as a switch on the card. */
class BooleanProperty(@JvmField val id: String, @JvmField val title: String, private var on: Boolean) {
    fun isOn() = on

    fun setOn(b: Boolean) {
        on = b
    }
}
