package app.fragment

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's fragments: keeps the root view and the started/destroyed state, and gives the
 * activity's back, new-intent, post-resume and focus calls to the fragment.
 */
open class BaseFragment : Fragment() {
    companion object {
        @JvmField
        var debugLog = false
    }

    @JvmField
    protected var rootView: View? = null
    @JvmField
    protected var destroyed = false
    @JvmField
    protected var stopped = true

    fun isDestroyed() = destroyed

    val lifecycleActivity: FragmentActivity
        get() = requireActivity()

    /** Returns true when the fragment has used the back press. */
    open fun onBackPressed(): Boolean = false

    open fun onNewIntent(intent: Intent) {}

    open fun onPostResume() {}

    open fun onWindowFocusChanged(hasFocus: Boolean) {}

    override fun onStart() {
        super.onStart()
        stopped = false
    }

    override fun onStop() {
        stopped = true
        super.onStop()
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
    }
}
