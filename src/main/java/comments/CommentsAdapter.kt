/*
 * Shows Comment objects as rows built in code. setComments wraps each comment in a CommentItem and
 * refreshes only when the id sequence changes. Binding links each CommentItem to the holder that
 * shows it, and recycling unlinks it. A Reply tap reports the row's position and comment through
 * onReply, which the owner assigns.
 */
package comments

import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import commentmodel.Comment
import listitems.CommentItem
import locale.RtlConfig

/** The comments as rows: author, text and a Reply button; a reply is indented under its comment. */
class CommentsAdapter : RecyclerView.Adapter<CommentsAdapter.Holder>() {
    private var items: List<CommentItem> = emptyList()
    var onReply: ((Int, Comment) -> Unit)? = null

    init {
        // the card's list shares stable ids among its adapters
        setHasStableIds(true)
    }

    /**
     * Ids are read as hexadecimal, so a comment id "1f" gives item id 31.
     */
    override fun getItemId(position: Int) = items[position].getId().toLong(16)

    class Holder(view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val author = TextView(view.context)
        val text = TextView(view.context)
        val reply = Button(view.context)

        init {
            view.orientation = LinearLayout.VERTICAL
            view.addView(author)
            view.addView(text)
            reply.gravity = Gravity.CENTER
            view.addView(reply, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    fun setComments(comments: List<Comment>) {
        // an unchanged list is not told: a change rebinds the whole card list, header included
        if (comments.map { it.getId() } == items.map { it.getId() }) return
        items = comments.map { CommentItem(it) }
        notifyDataSetChanged()
    }

    fun getItem(index: Int): CommentItem = items[index]

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LinearLayout(parent.context)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val comment = item.comment
        item.setViewHolder(holder)
        // Every reply gets the same 32 dp start indent, whatever its depth. At density 2.0 that is
        // 64 pixels, and a top-level comment gets 0.
        val indent = if (comment.parentId != null) (holder.itemView.resources.displayMetrics.density * 32).toInt() else 0
        holder.itemView.setPaddingRelative(indent, 0, 0, 0)
        holder.author.text = comment.getAuthor().getName()
        holder.text.text = comment.text
        holder.reply.text = RtlConfig.get("Reply")
        // The position is read at tap time, so it follows later moves, and it may be
        // RecyclerView.NO_POSITION once the row is unbound.
        holder.reply.setOnClickListener { onReply?.invoke(holder.bindingAdapterPosition, comment) }
    }

    override fun onViewRecycled(holder: Holder) {
        // Finds, by identity, the item still linked to this holder and unlinks it.
        items.firstOrNull { it.getViewHolder() === holder }?.setViewHolder(null)
    }
}
