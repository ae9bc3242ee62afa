package rs.lib.mp

/**
 * An error a task finishes with: [id] names the kind ("error", ...), [message] is shown to the user,
 * [details] is for logs.
 */
open class RsError @JvmOverloads constructor(
    val id: String,
    message: String?,
    val details: String? = null,
) : Exception(message) {
    val userMessage: String?
        get() = message

    /** Stack captured where the error was made. */
    val constructionStack: Throwable
        get() = this

    override fun toString() = "RsError(id=$id, message=$message" + (details?.let { ", details=$it" } ?: "") + ")"
}
