package ui

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import locale.RtlConfig

object ViewUtils {
    /** Shows the view or removes it from the layout. */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Shows the view or hides it keeping its place in the layout. */
    @JvmStatic
    fun setShown(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = LayoutInflater.from(view.context)

    /** Runs [action] once the view is laid out (at once when it already is). */
    @JvmStatic
    fun doOnLayout(view: View, action: () -> Unit) {
        if (view.isLaidOut && !view.isLayoutRequested) {
            action()
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                action()
            }
        })
    }

    /** Lays the text out in the app locale's direction, or always left to right when [forceLtr]. */
    @JvmStatic
    fun applyTextDirection(view: TextView, forceLtr: Boolean) {
        view.textDirection = if (forceLtr || !RtlConfig.isRtl) View.TEXT_DIRECTION_LTR else View.TEXT_DIRECTION_RTL
    }
}
