/*
 * Base fragment that builds its view only when the hosting activity reports itself ready.
 * Readiness is checked once in onCreate. onCreateView then either returns no view or delegates to
 * createContentView. onDestroy calls onDispose only for a fragment that was ready, so subclasses
 * create and release their content in matching pairs. The attach and detach signals let other
 * objects observe the fragment, and each signal's listeners are cleared at the end of its stage.
 * Lifecycle steps are logged under a changeable tag while DEBUG is on.
 */
package app.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import platform.Logger
import signal.Signal

/**
 * Here we deal with situation when fragment is attached to loaded activity.
 */
abstract class ReadyFragment : Fragment() {
    companion object {
        /**
         * Shared by every subclass; turning it on logs each lifecycle step under the fragment's
         * tag.
         */
        @JvmField
        var DEBUG = false
    }

    /**
     * Set once in onCreate and read by onCreateView and onDestroy, so view creation and onDispose
     * follow the same decision.
     */
    private var isReady = false
    /**
     * Only applied inside onCreateView, so setOptionsMenuEnabled must be called before the view is
     * created to take effect.
     */
    private var hasOptionsMenu = false
    private var tag: String = javaClass.simpleName
    val attachCallbacks = Signal<Fragment>()
    val detachCallbacks = Signal<Fragment>()

    open fun isPersistent(): Boolean {
        return true
    }

    open fun hasDeferredLoad(): Boolean {
        return false
    }

    // The fragment is ready unless the hosting activity reports that it is not
    private fun checkReady(): Boolean {
        // requireActivity throws IllegalStateException when the fragment is not attached, so this
        // is only valid from onCreate onward.
        val activity = requireActivity()
        if (activity is ReadyActivity) {
            return activity.isReady()
        }

        if (activity is ReadyCompatActivity) {
            return activity.isReady()
        }

        // Activities of any other type never block the fragment.
        return true
    }

    /**
     * called only if [isReady] set by [checkReady]
     *
     * @return fragment view
     */
    abstract fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (DEBUG) {
            Logger.log(tag, "onAttach")
        }
        // Listeners stay registered until onDestroy, so they also hear later re-attachments of the
        // same instance.
        attachCallbacks.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (DEBUG) {
            Logger.log(tag, "onCreate")
        }
        isReady = checkReady()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (DEBUG) {
            Logger.logFormat(tag, "onCreateView: myIsReady=%b", isReady)
        }

        // Returning null leaves the fragment without a view, and createContentView is never called
        // for a fragment that was not ready.
        if (!isReady) return null
        setHasOptionsMenu(hasOptionsMenu)
        return createContentView(inflater, container, savedInstanceState)
    }

    override fun onDestroy() {
        if (DEBUG) {
            Logger.logFormat(tag, "onDestroy: myIsReady=%b", isReady)
        }
        if (isReady) {
            onDispose()
        }
        // Attach listeners live until destroy, while detach listeners are dropped in onDetach
        // right after their one dispatch.
        attachCallbacks.removeAll()
        super.onDestroy()
    }

    override fun onDetach() {
        // Dispatch happens before removeAll, so each listener hears this detach exactly once and
        // never a later one.
        detachCallbacks.dispatch(this)
        detachCallbacks.removeAll()
        super.onDetach()
    }

    override fun onPause() {
        if (DEBUG) {
            Logger.log(tag, "onPause")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (DEBUG) {
            Logger.log(tag, "onResume")
        }
    }

    override fun onStart() {
        super.onStart()
        if (DEBUG) {
            Logger.log(tag, "onStart")
        }
    }

    override fun onStop() {
        if (DEBUG) {
            Logger.log(tag, "onStop")
        }
        super.onStop()
    }

    open fun onDispose() {}

    protected fun <T : View?> findViewInActivity(id: Int): T? {
        val activity = requireActivity()
        return activity.findViewById(id)
    }

    protected fun finishWithResult(resultCode: Int, intent: Intent?) {
        val activity = requireActivity()
        activity.setResult(resultCode, intent)
        activity.finish()
    }

    protected val activityIntent: Intent
        get() {
            val activity = requireActivity()
            return activity.intent
        }

    fun getLogTag(): String {
        return tag
    }

    protected fun invalidateActivityMenu() {
        val activity = requireActivity()
        activity.invalidateOptionsMenu()
    }

    protected fun setTag(value: String) {
        tag = value
    }

    /**
     * Only stores the flag; onCreateView passes it to setHasOptionsMenu.
     */
    fun setOptionsMenuEnabled(value: Boolean) {
        hasOptionsMenu = value
    }

    protected fun setActivityTitle(value: String?) {
        val activity = requireActivity()
        activity.title = value
    }
}
