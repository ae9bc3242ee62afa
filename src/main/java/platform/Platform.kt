package platform

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadQueue

/**
 * The host platform: the application context, the main thread and the clock, under all the names the
 * callers use for them (Environment, SystemContext, Threads, ThreadHub, RsSystemContext ...).
 * [init] is called by the host with the Application; until then the context is looked up from the process.
 */
@SuppressLint("StaticFieldLeak")
object Platform {
    private var appContext: Context? = null

    /** Set by the host when a resource the program needs is missing. */
    @JvmField
    var missingResource: String? = null
    @JvmField
    var rslibLoadError = false
    @JvmField
    var loadError: String? = null
    @JvmField
    var debug = false

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getInstance() = this
    @JvmStatic
    fun get() = this
    @JvmStatic
    fun geti() = this
    @JvmStatic
    fun instance() = this

    /** The application: the process's current one (a test runner may replace it), else the one given to [init]. */
    @JvmStatic
    fun getContext(): Context = currentApplication() ?: appContext ?: throw IllegalStateException("no application")

    val context: Context
        @JvmName("context") get() = getContext()

    private val currentApplicationMethod by lazy { Class.forName("android.app.ActivityThread").getMethod("currentApplication") }

    private fun currentApplication(): Context? = try {
        currentApplicationMethod.invoke(null) as Context?
    } catch (e: Exception) {
        null
    }

    // Threads
    @JvmStatic
    fun getMainThread(): ThreadController = ThreadController.main
    @JvmStatic
    fun getMainThreadController() = getMainThread()
    @JvmStatic
    fun getMain() = getMainThread()
    @JvmStatic
    fun mainController() = getMainThread()
    @JvmStatic
    fun getDispatcher() = getMainThread()
    @JvmStatic
    fun threadHandler() = getMainThread()
    @JvmStatic
    fun defaultThreadController() = getMainThread()

    val mainThread: ThreadController
        @JvmName("mainThread") get() = getMainThread()

    /** The main thread's controller. */
    val threadController: ThreadController
        @JvmName("threadControllerProp") get() = getMainThread()

    /** The controller of the calling thread, or null. */
    @JvmStatic
    fun findThreadController(): ThreadController? = ThreadController.find()
    @JvmStatic
    fun currentThreadController(): ThreadController? = ThreadController.find()
    /** The controller of the calling thread, else the main thread's. */
    @JvmStatic
    fun getThreadController(): ThreadController = ThreadController.find() ?: getMainThread()
    @JvmStatic
    fun getThread() = getThreadController()
    /** The main thread's controller. */
    @JvmStatic
    fun getController() = getMainThread()

    /** A worker thread of the app's own, started on first use. */
    private val worker by lazy { ThreadController.create("worker") }
    @JvmStatic
    fun getWorkerThread(): ThreadController = worker

    @JvmStatic
    fun getQueue(): ThreadQueue = getMainThread().eventQueue

    @JvmStatic
    fun getHandler(): Handler = getMainThread().handler

    @JvmStatic
    fun post(r: Runnable) = getMainThread().post(r)
    fun post(f: () -> Unit) = getMainThread().post(f)
    @JvmStatic
    fun runLater(r: Runnable) = getMainThread().post(r)

    /**
     * The thread of the GL interface (the renderer's), when it runs one of its own. The model's
     * "not on the UI thread" checks mean that thread (the main screen calls them from Android's main
     * thread); the stand-in renderer runs on the main thread and sets none.
     */
    @JvmField
    var uiThread: Thread? = null
    @JvmStatic
    fun isUiThread() = Thread.currentThread() === uiThread
    @JvmStatic
    fun assertThread() = getMainThread().assertThread()
    @JvmStatic
    fun assertNotUiThread() = check(!isUiThread()) { "must not run on the GL thread" }

    // Clock
    @JvmStatic
    fun now() = System.currentTimeMillis()
    @JvmStatic
    fun currentTimeMs() = System.currentTimeMillis()

    // Device
    @JvmStatic
    val isTablet: Boolean
        get() = getContext().resources.configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun isLtr() = getContext().resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR
}
