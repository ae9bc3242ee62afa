/*
 * Builds the organizer's screen in code and keeps it in step with a LandscapeOrganizerViewModel.
 * The view model's groups LiveData rebuilds the list, and its onOpenCard signal starts the card
 * activity, whose result goes back to the view model. Row taps, "More" taps and back presses are
 * passed to the view model rather than acted on here. onCreated and onDestroyed let the owner
 * follow the fragment's life. The companion's static helpers build rows and card intents without
 * needing an instance.
 */
package yo.host.ui.landscape

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import items.ItemGroup
import items.LandscapeItem
import organizer.LandscapeOrganizerViewModel
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationId

/**
 * The landscape organizer: the showcase groups with their landscapes (the one in use marked,
 * locked premium ones noted); a tap opens the landscape's card, whose result the view model turns
 * into the organizer's result. A group's "More" opens its category screen.
 */
class LandscapeOrganizerFragment : Fragment() {
    @JvmField
    val onCreated = EventSignal<Fragment?>()
    @JvmField
    val onDestroyed = EventSignal<Any?>()
    private lateinit var viewModel: LandscapeOrganizerViewModel
    private var list: LinearLayout? = null

    /**
     * The listener is kept in a field so onDestroy can remove this same instance; the pair's
     * second value asks the card to scroll to its comments.
     */
    private val openCardListener = EventListener<Pair<LandscapeItem, Boolean>> { openCard(it.first, it.second) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so it survives a configuration change while
        // the fragment is recreated.
        viewModel = ViewModelProviders.of(this).get(LandscapeOrganizerViewModel::class.java)
        viewModel.onOpenCard.add(openCardListener)
        // Arguments are applied only on a first creation, so a recreated fragment does not apply
        // them a second time to the retained view model.
        if (savedInstanceState == null) {
            viewModel.applyArguments(arguments)
        }
        onCreated.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = FrameLayout(context)
        root.setBackgroundColor(Color.WHITE)
        // A clickable root consumes touches, so they do not fall through to views underneath the
        // fragment.
        root.isClickable = true
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        val title = TextView(context)
        title.setText(R.string.organizer_title)
        title.textSize = 20f
        title.setPadding(PADDING, PADDING, PADDING, PADDING)
        content.addView(title)
        val scroll = ScrollView(context)
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        scroll.addView(list)
        content.addView(scroll)
        this.list = list
        root.addView(content)
        // This container is added after the content and fills the root, so a fragment added to it
        // draws over the list.
        val categories = FrameLayout(context)
        categories.id = R.id.landscape_categories_fragment
        root.addView(categories, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Observing with the view's lifecycle stops updates once the view is destroyed, so
        // showGroups never writes into a layout from an earlier view.
        viewModel.groups.observe(viewLifecycleOwner) { showGroups(it) }
    }

    private fun showGroups(groups: List<ItemGroup>) {
        // The list is null until onCreateView has run, and then nothing is shown.
        val list = list ?: return
        val context = list.context
        // Each update rebuilds the whole list, so rows never pile up across updates.
        list.removeAllViews()
        for (group in groups) {
            if (!group.visible) continue
            val header = LinearLayout(context)
            val title = TextView(context)
            title.text = group.title
            title.setTypeface(null, Typeface.BOLD)
            title.setPadding(PADDING, PADDING, PADDING, 0)
            header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val more = TextView(context)
            more.setText(R.string.organizer_more)
            more.setPadding(PADDING, PADDING, PADDING, 0)
            more.tag = group.id
            more.setOnClickListener { viewModel.openCategory(group.id) }
            header.addView(more)
            list.addView(header)
            // Only the first GROUP_SIZE items are listed, so a group of 10 shows 6 rows.
            for (item in group.items.take(GROUP_SIZE)) {
                list.addView(createItemView(context, item) { viewModel.selectItem(item) })
            }
        }
    }

    /** Called by the organizer controller: back closes the organizer. */
    fun onBackPressed(): Boolean {
        // Back is always reported as handled, and closing is left to the view model's cancel.
        viewModel.cancel()
        return true
    }

    private fun openCard(item: LandscapeItem, comments: Boolean) {
        // CARD_REQUEST tags the launch so onActivityResult can tell the card's answer apart from
        // others.
        startActivityForResult(createCardIntent(requireContext(), item, comments), CARD_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The card's result is consumed here and not passed to super.
        if (requestCode == CARD_REQUEST) {
            viewModel.onCardResult(resultCode, data)
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The view model can outlive this fragment. Without this removal, a destroyed fragment
        // would still receive onOpenCard and try to start the card.
        viewModel.onOpenCard.remove(openCardListener)
        super.onDestroy()
        // onDestroyed fires only after the fragment's own teardown has run.
        onDestroyed.dispatch(null)
    }

    companion object {
        const val CARD_REQUEST = 1
        private const val GROUP_SIZE = 6
        private const val PADDING = 24

        /** A row of a landscape list: its title, marked when in use, noted when locked. */
        @JvmStatic
        fun createItemView(context: Context, item: LandscapeItem, onClick: () -> Unit): TextView {
            val row = TextView(context)
            // Falls back to the landscape id when there is no title. A selected, locked item
            // titled "Sea" reads "Sea · " plus the in-use string, then " · " plus the locked
            // string.
            var text = item.title ?: item.landscapeId
            if (item.isSelected) text += " · " + context.getString(R.string.organizer_in_use)
            if (!item.isUnlocked) text += " · " + context.getString(R.string.organizer_locked)
            row.text = text
            row.isSelected = item.isSelected
            if (item.isSelected) row.setTypeface(null, Typeface.BOLD)
            row.setPadding(PADDING * 2, PADDING / 2, PADDING, PADDING / 2)
            row.tag = item.landscapeId
            row.setOnClickListener { onClick() }
            return row
        }

        /** The card of the landscape for the location in use. */
        @JvmStatic
        fun createCardIntent(context: Context, item: LandscapeItem, comments: Boolean): Intent {
            val locationManager = YoModel.locationManager
            // isGeoLocation is true only when the selected id is the home alias and geolocation is
            // enabled.
            val locationId = locationManager.selectedId
            val intent = Intent(context, LandscapeCardDialogActivity::class.java)
            intent.putExtra("item", item)
            intent.putExtra("locationId", locationId)
            intent.putExtra("isGeoLocation", LocationId.HOME == locationId && locationManager.isGeoLocationEnabled)
            intent.putExtra("scrollToComments", comments)
            return intent
        }

        /** Opens the card of the landscape at [uri] to edit it; the result comes back under [requestCode]. */
        @JvmStatic
        fun openForEdit(fragment: Fragment, uri: Uri, requestCode: Int, args: Bundle) {
            // The uri string becomes the item's landscape id. Args are added last, so any key they
            // share with createCardIntent's extras replaces that extra.
            val intent = createCardIntent(fragment.requireContext(), LandscapeItem(uri.toString(), ""), false)
            intent.data = uri
            intent.putExtras(args)
            fragment.startActivityForResult(intent, requestCode)
        }
    }
}
