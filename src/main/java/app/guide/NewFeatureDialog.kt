/*
 * A timed promo that shows a custom alert announcing a feature. Its title, optional summary,
 * image, caption and button text come from public properties that are set before launch. onLaunch
 * builds and shows the dialog and records when it appeared. The button and the image both confirm
 * and then dismiss, and cancel and dismiss events go to overridable hooks that subclasses must
 * supply, since the base versions throw. Disposal cancels a dialog that is still showing.
 */
package app.guide

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import device.DeviceFlags
import locale.RtlConfig
import platform.Platform
import yo.app.R

open class NewFeatureDialog(host: GuideController) : TimedPromo(host) {
    var title: String? = null
    var summary: String? = null
    var imageResId: Int = 0
    var captionText: String = RtlConfig.translate("New")
    var buttonText: String = RtlConfig.translate("Try")
    private var dialog: Dialog? = null
    /**
     * Stays 0 until the dialog is shown, so wasShownLongEnough() measures from the epoch before
     * that and returns true.
     */
    private var shownAtMillis:Long = 0

    private fun onOkClicked() {
        onConfirmed()
    }

    private fun onDismissedByUser() {
        onDismissed()
    }

    private fun showDialog() {
        val builder = AlertDialog.Builder(activity())
        val view = LayoutInflater.from(activity()).inflate(R.layout.new_feature_dialog_layout, null)
        view.findViewById<TextView>(R.id.title).text = title
        val summaryView = view.findViewById<TextView>(R.id.summary)
        summaryView.text = summary
        // A null summary removes the view from the layout entirely, rather than leaving an empty
        // line.
        summaryView.visibility = if (summary == null) View.GONE else View.VISIBLE

        val captionTextView = view.findViewById<TextView>(R.id.caption_text)
        captionTextView.visibility = View.VISIBLE
        captionTextView.text = captionText

        builder.setView(view).setCancelable(true)
        val dialog = builder.create()
        val okButton = view.findViewById<Button>(R.id.ok_button)
        okButton.text = buttonText
        okButton.setOnClickListener { _ ->
            onOkButtonClicked(dialog)
        }

        val imageView = view.findViewById<ImageView>(R.id.image)
        imageView.setImageDrawable(ResourcesCompat.getDrawable(activity().resources, imageResId, null))
        // The image is hidden only when the screen is not in portrait and
        // DeviceFlags.isSmallScreen is true. For example, a small screen in landscape gets GONE,
        // while any portrait screen gets VISIBLE.
        imageView.visibility = if (activity().resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT && DeviceFlags.isSmallScreen) View.GONE else View.VISIBLE
        imageView.setOnClickListener { _ ->
            onImageClicked(dialog)
        }

        dialog.setOnCancelListener { it ->
            onDialogCancelled(it)
        }
        // Android calls the dismiss listener after any dismissal, including a cancel or a confirm.
        // So onDismissed also follows onConfirmed and onCancelled.
        dialog.setOnDismissListener { it ->
            onDialogDismissed(it)
        }

        this.dialog = dialog
        // The timestamp is taken just before show(), which is the moment wasShownLongEnough()
        // measures from.
        shownAtMillis = Platform.now()

        dialog.show()
    }

    private fun onOkButtonClicked(dialog: Dialog) {
        onOkClicked()
        // onConfirmed runs before dismiss(), so it always comes ahead of the onDismissed hook.
        dialog.dismiss()
    }

    private fun onImageClicked(dialog: Dialog) {
        onOkClicked()
        dialog.dismiss()
    }

    private fun onDialogCancelled(it: DialogInterface) {
        onCancelled()
    }

    private fun onDialogDismissed(it: DialogInterface) {
        onDismissedByUser()
    }

    /**
     * Returns true if the dialog was shown more than 2 seconds ago.
     */
    fun wasShownLongEnough(): Boolean {
        val timeConsumed = Platform.now() - shownAtMillis
        // The comparison is strict: exactly 2000 ms elapsed returns false, and 2001 ms returns
        // true.
        return timeConsumed > 2000
    }

    /**
     * cancel() fires the cancel and dismiss listeners, so onCancelled and onDismissed still run
     * when a showing dialog is disposed.
     */
    override fun doDispose() {
        super.doDispose()
        val w = dialog
        if (w != null) {
            w.setOnShowListener(null)
            if (w.isShowing) {
                w.cancel()
            }
        }
    }

    override fun onLaunch() {
        showDialog()
    }

    /**
     * Called when the user clicks the "Ok" button or the image.
     */
    open fun onConfirmed() {
        // Each hook's base version throws, so a subclass that does not override one fails when
        // that event happens.
        throw UnsupportedOperationException()
    }

    /**
     * Called when the dialog is cancelled.
     */
    protected open fun onCancelled() {
        throw UnsupportedOperationException()
    }

    /**
     * Called when the dialog is dismissed.
     */
    protected open fun onDismissed() {
        throw UnsupportedOperationException()
    }
}
