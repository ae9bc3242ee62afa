// Stand-in for the landscape comments server (none is reachable): it keeps the comments posted in
// this process, per landscape comments key, newest last.
package comments

import commentmodel.Comment

object CommentsServer {
    private val threads = HashMap<String, MutableList<Comment>>()
    private var nextId = 1

    @Synchronized
    fun load(key: String): List<Comment> = ArrayList(threads[key] ?: emptyList<Comment>())

    @Synchronized
    fun post(key: String, author: String, text: String, parentId: String?): Comment {
        val comment = Comment(Integer.toHexString(nextId++), Comment.Author(author), text, System.currentTimeMillis(), parentId)
        threads.getOrPut(key) { ArrayList() }.add(comment)
        return comment
    }
}
