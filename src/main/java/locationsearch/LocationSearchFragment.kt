/*
 * Builds the search screen in code: a text box, a list and a line shown when the list is empty.
 * Each edit goes to the view model's setQuery. When the view model fires onItemsChange,
 * updateItems reloads the ids and their titles, and tapping a row selects that row's id. Start and
 * stop are passed on as search-opened and search-closed signals, and back presses are handed to
 * the view model.
 */
package locationsearch

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import locale.RtlConfig
import rs.lib.mp.event.EventListener

/** The location search over the main screen: a name filter and the locations to choose from. */
class LocationSearchFragment : Fragment() {
    companion object {
        private const val ARG_INITIAL_HOME = "initialHomeSearch"
        private const val ARG_BUSY = "busy"
        const val EXTRA_LOCATION_ID = "locationId"

        /**
         * The flags go into the arguments, which the lazy viewModel reads on first use.
         */
        fun newInstance(isInitialHomeSearch: Boolean, busy: Boolean): LocationSearchFragment {
            val f = LocationSearchFragment()
            f.arguments = Bundle().also {
                it.putBoolean(ARG_INITIAL_HOME, isInitialHomeSearch)
                it.putBoolean(ARG_BUSY, busy)
            }
            return f
        }

        /** The location id a location properties screen returned, or null. */
        @JvmStatic
        fun parseResult(extras: Bundle?): String? = extras?.getString(EXTRA_LOCATION_ID)
    }

    /**
     * Created on first access; with no arguments, both flags are false.
     */
    val viewModel: LocationSearchViewModel by lazy {
        val args = arguments
        LocationSearchViewModel(args?.getBoolean(ARG_INITIAL_HOME) ?: false, args?.getBoolean(ARG_BUSY) ?: false)
    }

    /**
     * Row i of the adapter shows the title of ids[i], and updateItems replaces both together, so a
     * tapped position maps to the right id.
     */
    private var ids: List<String> = emptyList()
    private var adapter: ArrayAdapter<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(0xff142637.toInt())
        val search = EditText(context)
        search.hint = RtlConfig.get("Search")
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // A null text counts as an empty query.
                viewModel.setQuery(s?.toString() ?: "")
            }
        })
        root.addView(search)
        val list = ListView(context)
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, ArrayList<String>())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> viewModel.selectLocation(ids[position]) }
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // A query no place matches leaves the list empty: this line says so.
        val empty = TextView(context)
        empty.text = RtlConfig.get("Nothing found")
        root.addView(empty)
        list.emptyView = empty
        // The listener is registered before the first fill, so later server results refresh the
        // list. The immediate fill shows home and recent places before anything is typed.
        viewModel.onItemsChange.add(itemsListener)
        updateItems()
        return root
    }

    private val itemsListener = EventListener<Any?> { updateItems() }

    private fun updateItems() {
        // The adapter is null before the view exists and after onDestroyView, so signals arriving
        // then change nothing.
        val a = adapter ?: return
        ids = viewModel.findLocationIds()
        a.clear()
        a.addAll(ids.map { viewModel.formatTitle(it) })
    }

    override fun onStart() {
        super.onStart()
        viewModel.onSearchOpened.dispatch(null)
    }

    override fun onStop() {
        viewModel.onSearchClosed.dispatch(null)
        super.onStop()
    }

    override fun onDestroyView() {
        // Unregistered along with the views, so the view model stops refreshing a list that is
        // gone.
        viewModel.onItemsChange.remove(itemsListener)
        adapter = null
        super.onDestroyView()
    }

    fun onBackPressed(): Boolean = viewModel.onBackPressed()
}
