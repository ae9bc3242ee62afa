package fragments

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    /** Removes the fragment with [tag] at once, if there is one. */
    @JvmStatic
    fun removeByTag(fm: FragmentManager, tag: String) {
        val fragment = fm.findFragmentByTag(tag) ?: return
        fm.beginTransaction().remove(fragment).commitNow()
    }
}
