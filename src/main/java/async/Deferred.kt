package async

/** A value that becomes known later: callbacks added before or after it is set run once with it. */
class Deferred<T> {
    private val callbacks = ArrayList<(T?, Throwable?) -> Unit>()
    var value: T? = null
        private set
    var error: Throwable? = null
        private set
    var isDone = false
        private set

    fun resolve(v: T?) = finish(v, null)

    fun reject(e: Throwable) = finish(null, e)

    fun then(callback: (T?, Throwable?) -> Unit) {
        if (isDone) callback(value, error) else callbacks.add(callback)
    }

    private fun finish(v: T?, e: Throwable?) {
        check(!isDone) { "Deferred already done" }
        value = v; error = e; isDone = true
        callbacks.toList().also { callbacks.clear() }.forEach { it(v, e) }
    }
}
