package categories

import android.graphics.Color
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
import bundles.CategoryArgs
import items.ItemsViewModel
import yo.host.ui.landscape.LandscapeOrganizerFragment

/**
 * One category of the landscape organizer (a group with all its landscapes), over the organizer's
 * lists. Its items are loaded after it is shown (so the organizer, which listens once the
 * fragment is added, hears of them) and told before they are listed; a tap tells which one.
 */
class CategoriesFragment : Fragment() {
    private lateinit var viewModel: ItemsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ItemsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val args = CategoryArgs.fromBundle(requireArguments())
        val scroll = ScrollView(context)
        scroll.setBackgroundColor(Color.WHITE)
        scroll.isClickable = true
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        val title = TextView(context)
        title.text = args.title
        title.textSize = 20f
        title.setTypeface(null, Typeface.BOLD)
        title.setPadding(24, 24, 24, 24)
        list.addView(title)
        scroll.addView(list)
        scroll.post {
            if (view == null) return@post
            viewModel.load(args)
            for (item in viewModel.items) {
                list.addView(LandscapeOrganizerFragment.createItemView(context, item) { viewModel.itemSelected.dispatch(item) })
            }
        }
        return scroll
    }
}
