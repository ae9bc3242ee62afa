package promo

import android.app.AlertDialog
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import c6.IntentLauncher
import locale.RtlConfig

/**
 * The radar offer shown to free users before the radar opens: a picture, a title, a text and, while
 * the free days of the offer ([days] in all) last, how many are left. Closing it (its button, or
 * back when cancelable) calls the close callback.
 */
class RadarPromo(
    private val fragment: Fragment,
    private val title: String,
    private val text: String,
    private val days: Int,
) {
    private var imageId = 0
    private var linkUrl: String? = null
    private var linkLocale: String? = null
    private var cancelable = true
    private var daysLeft = 0
    private var onClose: (() -> Unit)? = null
    var dialog: AlertDialog? = null
        private set

    fun setImage(resId: Int) {
        imageId = resId
    }

    /** The picture opens [url] when the app speaks [locale]. */
    fun setLink(url: String, locale: String) {
        linkUrl = url
        linkLocale = locale
    }

    fun setCancelable(b: Boolean) {
        cancelable = b
    }

    fun setDaysLeft(n: Int) {
        daysLeft = n
    }

    fun setOnClose(callback: () -> Unit) {
        onClose = callback
    }

    fun show() {
        val context = fragment.requireActivity()
        val density = context.resources.displayMetrics.density
        val content = LinearLayout(context)
        content.orientation = LinearLayout.VERTICAL
        val pad = (16 * density).toInt()
        content.setPadding(pad, pad, pad, pad)
        if (imageId != 0) {
            val image = ImageView(context)
            image.setImageResource(imageId)
            image.adjustViewBounds = true
            val url = linkUrl
            if (url != null && RtlConfig.getLocale().startsWith(linkLocale ?: "")) {
                image.setOnClickListener { IntentLauncher.openUrl(url) }
            }
            content.addView(image)
        }
        val textView = TextView(context)
        textView.text = text
        content.addView(textView)
        if (daysLeft in 1..days) {
            val daysView = TextView(context)
            daysView.text = RtlConfig.translateFormat("Free days left: {0}", "" + daysLeft)
            content.addView(daysView)
        }
        val d = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(content)
            .setCancelable(cancelable)
            .setPositiveButton(RtlConfig.translate("OK"), null)
            .create()
        d.setOnDismissListener {
            dialog = null
            onClose?.invoke()
        }
        dialog = d
        d.show()
    }
}
