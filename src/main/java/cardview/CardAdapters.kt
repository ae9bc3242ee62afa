/*
 * Supplies the fixed rows around the card's comment list: a header whose content is filled by the
 * card's listener, a footer that reflects the comments' load status, and blank placeholder rows of
 * comment height. The card pushes state in from outside, calling refresh, setStatus and setCount,
 * and each call rebinds only what changed. Every adapter gives its rows fixed negative ids (-1,
 * -2, then -100 and below), so no two rows across the three adapters share an id.
 */
package cardview

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import commentmodel.CommentsViewModel
import locale.RtlConfig
import yo.app.R

/** Holds the card's header (cover, buttons, properties, comment box). */
class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun interface Listener {
        fun onViewBound(view: View)
    }
}

/** The card's one header row; each bind tells the listener, [refresh] binds it again. */
class HeaderViewAdapter(private val listener: HeaderViewHolder.Listener) : RecyclerView.Adapter<HeaderViewHolder>() {
    /**
     * There is always exactly one header row, even when the item or comments are missing.
     */
    override fun getItemCount() = 1

    /**
     * The id is fixed at -1, apart from the footer's -2 and the placeholders' ids of -100 and
     * below.
     */
    override fun getItemId(position: Int) = -1L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.landscape_card_header, parent, false))

    /**
     * The adapter fills nothing itself: each bind hands the inflated header view to the listener,
     * which sets up its contents.
     */
    override fun onBindViewHolder(holder: HeaderViewHolder, position: Int) = listener.onViewBound(holder.itemView)

    /**
     * Rebinding position 0 reuses the same header view and calls onViewBound again, so the
     * listener must tolerate repeated binds.
     */
    fun refresh() = notifyItemChanged(0)
}

/** The row under the comments: "No comments yet", or a Retry button when they could not be loaded. */
class FooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun interface Listener {
        fun onClick()
    }

    val text: TextView = view.findViewById(R.id.footer_text)
    val button: Button = view.findViewById(R.id.footer_button)
}

/**
 * A single footer row whose text and Retry button follow the status given to setStatus, which uses
 * the CommentsViewModel status constants.
 */
class FooterViewAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var listener: FooterViewHolder.Listener? = null
    /**
     * Starts as STATUS_LOADED, so the footer is blank until the first status arrives.
     */
    private var status = CommentsViewModel.STATUS_LOADED

    fun setListener(listener: FooterViewHolder.Listener) {
        this.listener = listener
    }

    fun setStatus(status: Int) {
        this.status = status
        // Rebinds the one row so the new status shows at once.
        notifyItemChanged(0)
    }

    override fun getItemCount() = 1

    override fun getItemId(position: Int) = -2L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        // The row is built in code, and the ids assigned below let FooterViewHolder's findViewById
        // calls find the two views.
        val row = android.widget.LinearLayout(parent.context)
        row.gravity = Gravity.CENTER
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.addView(TextView(parent.context).apply { id = R.id.footer_text })
        row.addView(Button(parent.context).apply { id = R.id.footer_button })
        return FooterViewHolder(row)
    }

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        // Only STATUS_EMPTY shows text. STATUS_LOADED and STATUS_ERROR leave it blank.
        holder.text.text = if (status == CommentsViewModel.STATUS_EMPTY) RtlConfig.get("No comments yet") else ""
        holder.button.text = RtlConfig.get("Retry")
        // The button shows only for STATUS_ERROR and is removed from layout otherwise.
        holder.button.visibility = if (status == CommentsViewModel.STATUS_ERROR) View.VISIBLE else View.GONE
        // The listener is read at click time, so setListener may come after binding; with no
        // listener, a click does nothing.
        holder.button.setOnClickListener { listener?.onClick() }
    }
}

/** Empty rows of a comment's height, shown while the comments load so the list can scroll to them. */
class PlaceholderViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var count = 0

    fun setCount(count: Int) {
        // Skips the full rebind when the count has not changed.
        if (count == this.count) return
        this.count = count
        notifyDataSetChanged()
    }

    override fun getItemCount() = count

    /**
     * Gives ids -100, -101, and so on by position; for any position 0 or above they stay below the
     * footer's -2.
     */
    override fun getItemId(position: Int) = -100L - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = View(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            parent.resources.getDimensionPixelSize(R.dimen.comments_placeholder_height))
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
}
