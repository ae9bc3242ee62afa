package commentmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import comments.CommentsServer
import livedata.LiveValue
import settings.Prefs

/** A comment: who wrote it, what, when, and the comment it answers (null for a top-level one). */
class Comment(
    private val id: String,
    private val author: Author,
    @JvmField val text: String,
    @JvmField val time: Long,
    @JvmField val parentId: String?
) {
    class Author(private val name: String) {
        fun getName() = name
    }

    fun getId() = id

    fun getAuthor() = author
}

/**
 * The comments of one landscape (its comments key): loads them, posts new ones and replies under
 * the user's name, asking for the name first when it is not known yet.
 */
class CommentsViewModel : ViewModel() {
    private val comments = LiveValue<List<Comment>>(emptyList())
    private val inProgress = LiveValue<Boolean?>(false)
    private val signedIn = MutableLiveData(false)
    /** The footer's state: [STATUS_LOADED], [STATUS_EMPTY] or [STATUS_ERROR]. */
    val status = LiveValue(STATUS_LOADED)
    private var key: String? = null
    private var onUserNameRequest: ((String) -> Unit)? = null
    private var onReplyClick: ((Int, Comment) -> Unit)? = null
    private var pendingText: String? = null
    private var pendingParent: Comment? = null

    fun comments() = comments

    fun inProgress() = inProgress

    fun signedIn() = signedIn

    fun load(key: String?) {
        this.key = key
        if (key == null) {
            status.value = STATUS_ERROR
            return
        }
        inProgress.value = true
        val list = CommentsServer.load(key)
        inProgress.value = false
        comments.value = list
        status.value = if (list.isEmpty()) STATUS_EMPTY else STATUS_LOADED
    }

    /** The footer's button: loads again. */
    fun onFooterAction() = load(key)

    /** Posts [text] (answering [parent] when given) under the user's name; without a name, asks for it first. */
    fun post(text: String, parent: Comment?) {
        val key = key ?: return
        val name = Prefs.getString(USER_NAME_KEY)
        if (name == null) {
            pendingText = text
            pendingParent = parent
            onUserNameRequest?.invoke("")
            return
        }
        CommentsServer.post(key, name, text, parent?.getId())
        load(key)
    }

    fun setOnUserNameRequest(f: (String) -> Unit) {
        onUserNameRequest = f
    }

    fun setUserName(name: String) {
        Prefs.setString(USER_NAME_KEY, name)
        val text = pendingText ?: return
        pendingText = null
        post(text, pendingParent)
    }

    fun onUserNameCancelled() {
        pendingText = null
        pendingParent = null
    }

    fun setOnReplyClick(f: (Int, Comment) -> Unit) {
        onReplyClick = f
    }

    fun onReplyClick(index: Int, comment: Comment) {
        onReplyClick?.invoke(index, comment)
    }

    fun signOut() {
        signedIn.value = false
    }

    companion object {
        const val STATUS_LOADED = 0
        const val STATUS_EMPTY = 1
        const val STATUS_ERROR = 2
        private const val USER_NAME_KEY = "comments_user_name"
    }
}
