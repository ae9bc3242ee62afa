package rs.lib.mp.event

import android.os.Handler
import android.os.Looper

/**
 * A value whose listeners hear each new one. [post] may be called from any thread: the value is
 * set and told on the main thread (at once when already there).
 */
class ObservableValue<T>(initial: T?) : EventSignal<T>() {
    @Volatile
    private var value: T? = initial

    fun getValue(): T? = value

    fun lastValue(): T? = value

    fun post(v: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            value = v
            dispatch(v)
        } else {
            Handler(Looper.getMainLooper()).post { post(v) }
        }
    }
}
