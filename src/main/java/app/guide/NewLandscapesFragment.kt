/*
 * Gets its view model in onCreate and asks it to load the showcase. The view is a vertical
 * LinearLayout inside a ScrollView, rebuilt by show each time showcaseItems dispatches. The
 * listener is added when the view is made and removed when it is destroyed, so updates only reach
 * a live view.
 */
package app.guide

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import items.ItemGroup
import rs.lib.mp.event.EventListener

/**
 * The list of the "new landscapes" dialog: each new group with its landscapes, from the
 * [NewLandscapeViewModel] this fragment holds; tapping a landscape posts it as the pick.
 */
class NewLandscapesFragment : Fragment() {
    private lateinit var model: NewLandscapeViewModel
    private var list: LinearLayout? = null
    private val listListener = EventListener<List<ItemGroup>?> { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProviders.of(this).get(NewLandscapeViewModel::class.java)
        model.loadShowcase()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(requireContext())
        list.orientation = LinearLayout.VERTICAL
        this.list = list
        model.showcaseItems.add(listListener)
        // Shows the value already held, so the list does not wait for the next dispatch.
        show(model.showcaseItems.getValue())
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onDestroyView() {
        model.showcaseItems.remove(listListener)
        list = null
        super.onDestroyView()
    }

    private fun show(groups: List<ItemGroup>?) {
        // After onDestroyView the list is null, so a late call does nothing.
        val list = list ?: return
        list.removeAllViews()
        val pad = (8 * resources.displayMetrics.density).toInt()
        // The old rows are cleared first, so a null group list leaves the list empty.
        for (group in groups ?: return) {
            list.addView(TextView(requireContext()).apply {
                text = group.title
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, pad, 0, 0)
            })
            for (item in group.items) {
                list.addView(TextView(requireContext()).apply {
                    // A landscape without a title shows its id, and tapping the row posts the item
                    // to the model.
                    text = item.title ?: item.landscapeId
                    setPadding(pad, pad, pad, pad)
                    setOnClickListener { model.postLandscapeItem(item) }
                })
            }
        }
    }
}
