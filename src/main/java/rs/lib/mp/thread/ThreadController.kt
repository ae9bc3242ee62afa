package rs.lib.mp.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import m6.Action

/**
 * Runs code on one thread: the thread of [looper]. The main thread's controller wraps the main Looper,
 * a GL thread is a [HandlerThread] of the app's own ([create]). Java callers pass a Runnable, Kotlin
 * callers a function; both forms exist under every name the callers use.
 */
class ThreadController(val looper: Looper, val name: String = looper.thread.name) {
    val handler = Handler(looper)

    /** Functions added with [queue] wait here until the next turn of the thread, or until [flush]. */
    val eventQueue = ThreadQueue(this)

    var isDisposed = false
        private set

    @JvmName("isDisposedNow")
    fun isDisposed() = isDisposed

    init {
        synchronized(byLooper) { byLooper[looper] = this }
    }

    fun isCurrentThread(): Boolean = Looper.myLooper() === looper

    val isOwnerThread: Boolean
        get() = isCurrentThread()

    /** True while messages are waiting on the thread's queue. */
    val isBusy: Boolean
        get() = !looper.queue.isIdle

    val queue: ThreadQueue
        @JvmName("queueProperty") get() = eventQueue

    fun getQueue() = eventQueue

    fun assertThread() {
        check(isCurrentThread()) { "wrong thread: ${Thread.currentThread().name}, expected $name" }
    }

    fun checkThread() = assertThread()

    @JvmOverloads
    fun markDisposed(value: Boolean = true) {
        isDisposed = value
    }

    /** While paused, posted work waits (a paused render thread); [resume] lets it run. */
    var isPaused = false
        private set
    private val held = ArrayList<Runnable>()

    fun pause() {
        isPaused = true
    }

    /** Ends a pause; with [now] on this thread the held work runs at once, else it is posted. */
    fun resume(now: Boolean) {
        val work = synchronized(held) { isPaused = false; ArrayList(held).also { held.clear() } }
        for (r in work) if (now && isCurrentThread()) r.run() else post(r)
    }

    fun dispose() {
        markDisposed()
        handler.removeCallbacksAndMessages(null)
        synchronized(byLooper) { if (byLooper[looper] === this) byLooper.remove(looper) }
        if (looper !== Looper.getMainLooper()) looper.quitSafely()
    }

    /** Runs before each piece of posted work (a GL view that shares its thread with others makes its stage current). */
    var beforeEach: (() -> Unit)? = null

    /** Posts [r] (wrapped by [beforeEach], with [r] as the token that [cancel] removes it by). */
    private fun send(r: Runnable, delayMs: Long) {
        val before = beforeEach ?: return run { handler.postDelayed(r, delayMs) }
        handler.postAtTime({ before(); r.run() }, r, SystemClock.uptimeMillis() + delayMs)
    }

    // Posting: always runs in a later turn of the thread.
    fun post(r: Runnable) {
        if (isDisposed) return
        val kept = synchronized(held) { if (isPaused) held.add(r) else false }
        if (!kept) send(r, 0)
    }

    fun post(f: () -> Unit) = post(Runnable(f))
    @JvmName("postActionObject")
    fun post(a: Action) = post(Runnable { a.run() })
    @JvmName("invokeLaterAction")
    fun invokeLater(a: Action) = post(Runnable { a.run() })
    fun postRunnable(r: Runnable) = post(r)
    fun postAction(a: Action) = post(Runnable { a.run() })
    fun invokeLater(r: Runnable) = post(r)
    fun invokeLater(f: () -> Unit) = post(Runnable(f))
    fun postLater(r: Runnable) = post(r)
    fun submit(r: Runnable) = post(r)

    fun postDelayed(r: Runnable, delayMs: Long) {
        if (!isDisposed) send(r, delayMs)
    }

    fun postDelayed(delayMs: Long, f: () -> Unit) = postDelayed(Runnable(f), delayMs)
    fun postDelayed(f: () -> Unit, delayMs: Long) = postDelayed(Runnable(f), delayMs)
    fun schedule(r: Runnable, delayMs: Long) = postDelayed(r, delayMs)
    fun schedule(f: () -> Unit) = post(f)
    fun schedule(delayMs: Long, f: () -> Unit) = postDelayed(Runnable(f), delayMs)

    fun cancel(r: Runnable) {
        handler.removeCallbacks(r)
        handler.removeCallbacksAndMessages(r)
    }

    /** Runs [r] now when called on this thread, else posts it. */
    fun execute(r: Runnable) {
        if (isCurrentThread()) r.run() else post(r)
    }

    fun execute(f: () -> Unit) = execute(Runnable(f))
    @JvmName("executeAction")
    fun execute(a: Action) = execute(Runnable { a.run() })
    fun runInThread(r: Runnable) = execute(r)
    fun runInThread(f: () -> Unit) = execute(Runnable(f))
    fun postNow(r: Runnable) = execute(r)
    fun postNow(f: () -> Unit) = execute(Runnable(f))

    /** Adds to [eventQueue]: the functions run together, in order, in the next turn of the thread. */
    fun queue(r: Runnable) = eventQueue.add(r)
    fun queue(f: () -> Unit) = eventQueue.add(Runnable(f))

    /**
     * Runs [f] on this thread and waits for it (runs at once when called on this thread). It is
     * sent past a pause, which the waiting caller could not end, and fails on a disposed thread.
     */
    fun <T> runBlocking(f: () -> T): T {
        if (isCurrentThread()) return f()
        check(!isDisposed) { "$this is disposed" }
        val box = java.util.concurrent.FutureTask(f)
        send(box, 0)
        return box.get()
    }

    fun now() = SystemClock.uptimeMillis()

    override fun toString() = "ThreadController($name)"

    companion object {
        /** The controller of each Looper (the latest made for it). */
        private val byLooper = java.util.WeakHashMap<Looper, ThreadController>()

        /** The controller of the calling thread, or null if the thread has none. */
        @JvmStatic
        fun find(): ThreadController? = Looper.myLooper()?.let { l -> synchronized(byLooper) { byLooper[l] } }
            ?: if (Looper.myLooper() === Looper.getMainLooper()) main else null

        private var mainController: ThreadController? = null

        @JvmStatic
        val main: ThreadController
            @Synchronized get() {
                val c = mainController
                if (c != null && c.looper === Looper.getMainLooper()) return c
                // Under Robolectric each test gets a fresh main Looper.
                return ThreadController(Looper.getMainLooper(), "main").also { mainController = it }
            }

        /** Starts a thread of the app's own with a Looper. */
        @JvmStatic
        fun create(name: String): ThreadController {
            val t = HandlerThread(name)
            t.start()
            return ThreadController(t.looper, name)
        }
    }
}

/** Functions waiting for the next turn of a thread; [flush] runs them at once. */
class ThreadQueue(private val thread: ThreadController) {
    private val items = ArrayList<Runnable>()
    private val drain = Runnable { flush() }

    fun add(r: Runnable) {
        synchronized(items) {
            items.add(r)
            if (!thread.handler.hasCallbacks(drain)) thread.post(drain)
        }
    }

    fun flush() {
        while (true) {
            val batch = synchronized(items) { if (items.isEmpty()) return; ArrayList(items).also { items.clear() } }
            thread.cancel(drain)
            for (r in batch) r.run()
        }
    }
}

/** Thread checks under the names the callers use. */
object ThreadAssert {
    @JvmStatic
    fun assertMainThread() = ThreadController.main.assertThread()
    @JvmStatic
    fun checkMainThread() = assertMainThread()
    @JvmStatic
    fun assertThread() = check(ThreadController.find() != null) { "no ThreadController on ${Thread.currentThread().name}" }
}

object ThreadManager {
    @JvmStatic
    fun getController(): ThreadController = ThreadController.find() ?: ThreadController.main
}
