// Stand-in for the MaterialShowcaseView library, which no registry serves: a coach-mark overlay
// that dims the window, leaves a circle around the target view clear and shows a text; a tap
// dismisses it. Only the members this project calls, under the names it calls them.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** Showcase listener: [a] once shown, [b] once dismissed. */
interface e_2 {
    fun a(showcase: MaterialShowcaseView)
    fun b(showcase: MaterialShowcaseView)
}

class MaterialShowcaseView(private val activity: Activity) : FrameLayout(activity) {
    private var target: View? = null
    private var maskColor = 0xDD000000.toInt()
    private var radius = 0
    private var listener: e_2? = null
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val textView = TextView(activity).apply { setTextColor(0xFFFFFFFF.toInt()); textSize = 18f; setPadding(48, 48, 48, 96) }

    init {
        setWillNotDraw(false)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setOnClickListener { hide() }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(maskColor)
        val t = target ?: return
        val at = IntArray(2).also { t.getLocationInWindow(it) }
        val own = IntArray(2).also { getLocationInWindow(it) }
        val cx = (at[0] - own[0] + t.width / 2).toFloat()
        val cy = (at[1] - own[1] + t.height / 2).toFloat()
        canvas.drawCircle(cx, cy, (radius + maxOf(t.width, t.height) / 2).toFloat(), clearPaint)
    }

    val isShowing get() = parent != null

    fun show() {
        if (isShowing) return
        (activity.window.decorView as ViewGroup).addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        listener?.a(this)
    }

    fun hide() {
        val p = parent as? ViewGroup ?: return
        p.removeView(this)
        listener?.b(this)
    }

    class Builder(activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View) = apply { view.target = target }

        /** Content text. */
        fun i(text: CharSequence) = apply { view.textView.text = text }

        /** Mask colour. */
        fun e(color: Int) = apply { view.maskColor = color }

        /** Display flags the caller sets; this stand-in has no such options and ignores them. */
        fun h(flag: Boolean) = this
        fun c(flag: Boolean) = this
        fun b(flag: Boolean) = this

        /** Extra radius around the target, in pixels. */
        fun f(radius: Int) = apply { view.radius = radius }

        /** Listener. */
        fun d(listener: e_2) = apply { view.listener = listener }

        fun build() = view
    }
}
