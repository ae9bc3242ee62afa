/*
 * Shows a landscape's server identity in the card's info box, taken from the item that newInstance
 * stores in the arguments. setView writes "ID: " plus the short id for remote landscapes, or the
 * raw landscapeId for any other.
 */
package cardview

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import items.LandscapeItem
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer

/** Fills the card's server-info box: the landscape's id on the server (or its built-in name). */
class ServerInfoFragment : Fragment() {
    fun setView(view: View) {
        // Without a stored item, the view is left as it is.
        val item = requireArguments().getParcelable<LandscapeItem>(KEY_ITEM) ?: return
        val id = item.landscapeId
        val text = if (LandscapeInfo.isRemote(id)) "ID: " + LandscapeServer.parseShortId(id) else id
        view.findViewById<TextView>(R.id.server_info_text).text = text
    }

    companion object {
        private const val KEY_ITEM = "item"

        @JvmStatic
        fun newInstance(item: LandscapeItem) = ServerInfoFragment().apply {
            arguments = Bundle().apply { putParcelable(KEY_ITEM, item) }
        }
    }
}
