package comments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import commentmodel.Comment
import commentmodel.CommentsViewModel
import locale.RtlConfig

/** The parent fragment's comments view model (the card's). */
private fun Fragment.commentsViewModel() = ViewModelProviders.of(requireParentFragment()).get(CommentsViewModel::class.java)

/** A text field with a Send button in [container]; Send hands the text on and clears the field. */
private fun addEditor(container: ViewGroup, hint: String, onSend: (String) -> Unit): EditText {
    val row = LinearLayout(container.context)
    val edit = EditText(container.context)
    edit.hint = hint
    row.addView(edit, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    val send = Button(container.context)
    send.text = RtlConfig.get("Send")
    send.setOnClickListener {
        val text = edit.text.toString().trim()
        if (text.isNotEmpty()) {
            edit.setText("")
            onSend(text)
        }
    }
    row.addView(send)
    container.addView(row)
    return edit
}

/** Loads the comments of its key into the card's view model and feeds them to the list's adapter. */
class CommentsFragment : Fragment() {
    private var onStatusChange: ((Int) -> Unit)? = null
    private var adapter: CommentsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vm = commentsViewModel()
        vm.comments().observe { adapter?.setComments(it) }
        vm.status.observe { onStatusChange?.invoke(it) }
        vm.load(requireArguments().getString(KEY_COMMENTS))
    }

    fun setOnStatusChange(f: (Int) -> Unit) {
        onStatusChange = f
    }

    fun setAdapter(adapter: CommentsAdapter) {
        this.adapter = adapter
        val vm = commentsViewModel()
        adapter.onReply = { index, comment -> vm.onReplyClick(index, comment) }
        // the card hands the adapter over while its list lays out: the rows change in the next turn
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            adapter.setComments(vm.comments().value)
            onStatusChange?.invoke(vm.status.value)
        }
    }

    companion object {
        private const val KEY_COMMENTS = "commentsKey"
        private const val KEY_HEX = "commentHex"

        @JvmStatic
        fun newInstance(commentsKey: String?, commentHex: String?) = CommentsFragment().apply {
            arguments = Bundle().apply {
                putString(KEY_COMMENTS, commentsKey)
                putString(KEY_HEX, commentHex)
            }
        }
    }
}

/** The box for a new top-level comment, placed in the card's header. */
class CommentEditFragment : Fragment() {
    fun setContainer(container: View) {
        val group = container as ViewGroup
        group.removeAllViews()
        addEditor(group, RtlConfig.get("Add a comment")) { commentsViewModel().post(it, null) }
    }
}

/** The reply box under the list: opened for one comment, closed after sending or on a tap elsewhere. */
class ReplyFragment : Fragment() {
    private var container: ViewGroup? = null
    private var edit: EditText? = null
    private var replyTo: Comment? = null
    private var onVisibilityChange: ((Boolean) -> Unit)? = null

    fun setContainer(container: ViewGroup) {
        this.container = container
        container.removeAllViews()
        edit = addEditor(container, "") { text ->
            val parent = replyTo
            close()
            commentsViewModel().post(text, parent)
        }
        container.visibility = View.GONE
    }

    fun setOnVisibilityChange(f: (Boolean) -> Unit) {
        onVisibilityChange = f
    }

    fun isOpen() = replyTo != null

    fun startReply(comment: Comment, title: String, index: Int) {
        replyTo = comment
        edit?.hint = title
        container?.visibility = View.VISIBLE
        edit?.requestFocus()
        onVisibilityChange?.invoke(false)
    }

    fun close() {
        replyTo = null
        container?.visibility = View.GONE
        onVisibilityChange?.invoke(true)
    }
}
