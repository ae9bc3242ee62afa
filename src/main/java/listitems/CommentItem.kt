package listitems

import androidx.recyclerview.widget.RecyclerView
import commentmodel.Comment

/** A comment as a row of the comments list; it knows the view holder showing it while bound. */
class CommentItem(@JvmField val comment: Comment) {
    private var viewHolder: RecyclerView.ViewHolder? = null

    fun getId(): String = comment.getId()

    fun getViewHolder() = viewHolder

    fun setViewHolder(holder: RecyclerView.ViewHolder?) {
        viewHolder = holder
    }
}
