package activityresult

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal

/**
 * Starts activities from a fragment and routes their results: to the listener of the request code,
 * or, for activities started without one, to [onResult].
 */
class ActivityResultController {
    companion object {
        /** The request code of activities started with [startActivity]. */
        const val ANY_RESULT_CODE = 0x7f00
    }

    class Result(@JvmField val requestCode: Int, @JvmField val resultCode: Int, @JvmField val data: Intent?, @JvmField val args: Array<Any?>) {
        @JvmField
        val success = resultCode == Activity.RESULT_OK
    }

    @JvmField
    val onResult = EventSignal<Result>()
    private val listeners = HashMap<Int, MutableList<EventListener<Result>>>()

    fun addListener(requestCode: Int, listener: EventListener<Result>) {
        listeners.getOrPut(requestCode) { ArrayList() }.add(listener)
    }

    fun removeListener(requestCode: Int, listener: EventListener<Result>) {
        listeners[requestCode]?.remove(listener)
    }

    /** Starts an activity whose result goes to the listeners of [onResult]. */
    fun startActivity(fragment: Fragment, intent: Intent) = startActivityForResult(ANY_RESULT_CODE, fragment, intent)

    @Suppress("DEPRECATION")
    fun startActivityForResult(requestCode: Int, fragment: Fragment, intent: Intent) = fragment.startActivityForResult(intent, requestCode)

    /** Hands a result on; false when nothing here waits for [requestCode]. */
    fun dispatch(requestCode: Int, resultCode: Int, data: Intent?, args: Array<Any?>): Boolean {
        val result = Result(requestCode, resultCode, data, args)
        if (requestCode == ANY_RESULT_CODE) {
            onResult.dispatch(result)
            return true
        }
        val list = listeners[requestCode]?.toList() ?: return false
        if (list.isEmpty()) return false
        list.forEach { it.onEvent(result) }
        return true
    }

    fun dispose() {
        listeners.clear()
        onResult.removeAll()
    }
}
