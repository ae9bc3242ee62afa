package framework

import android.app.Activity

/** The activity classes the host opens by role; the first registered is the main one. */
object ActivityRegistry {
    private val classes = LinkedHashSet<Class<out Activity>>()

    @JvmStatic
    fun register(c: Class<out Activity>) {
        classes.add(c)
    }

    @JvmStatic
    fun getMainActivityClass(): Class<out Activity>? = classes.firstOrNull()
}
