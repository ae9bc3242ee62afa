/*
 * Every setting lives in a field, so value setters and action setters may be called before or
 * after prepare. prepare may run only once: it creates the views, then the dialog, then fills the
 * views through updateViews. After that, each value setter redraws through update. Before prepare
 * the views do not exist and dialog() throws. Cancelling (back press or a touch outside) runs the
 * cancel action, and any dismissal, a cancel included, dispatches onFinish.
 */
package dialogs

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import app.landscape.organizer.MainFragment
import locale.RtlConfig
import rs.lib.mp.event.EventSignal
import unlock.UnlockFlow

/**
 * The landscape trial dialog: the landscape's picture, [title], [message], the trial state (days
 * left, or the trial-over text) and buttons to unlock the landscape, try it, select another one or
 * close. [prepare] builds and shows it; setters called later update it. Unlock runs the unlock
 * click action, then the [UnlockFlow], whose result goes to the unlock-result action. [onFinish]
 * tells once the dialog has been dismissed (not when it is only hidden).
 */
class DialogBuilder(private val fragment: MainFragment, private val title: String?, private val message: String?, private val kind: Int) {
    private val onFinish = EventSignal<Any?>()
    private var dialog: AlertDialog? = null
    private var trialExpired = false
    private var trialMessage: String? = null
    /**
     * -1 means there is no counter; 0 still shows the days-left text.
     */
    private var trialDaysCounter = -1
    private var unlockButtonText = RtlConfig.get("Unlock")
    private var unlockHint: String? = null
    private var selectButtonText = RtlConfig.get("Select")
    /**
     * -1 means there is no picture, and the image view is hidden.
     */
    private var imageResId = -1
    private var tryVisible = true
    private var closeVisible = true
    private var selectVisible = true
    private var onUnlockClick: (() -> Unit)? = null
    private var onUnlockResult: ((UnlockFlow.Result) -> Unit)? = null
    private var onSelectClick: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    /**
     * These views are created in prepare, and updateViews reads them, so updateViews must not run
     * before prepare.
     */
    private lateinit var imageView: ImageView
    private lateinit var trialView: TextView
    private lateinit var hintView: TextView
    private lateinit var unlockButton: Button
    private lateinit var tryButton: Button
    private lateinit var selectButton: Button
    private lateinit var closeButton: Button

    fun onFinish() = onFinish

    fun dialog(): Dialog = checkNotNull(dialog) { "prepare() first" }

    fun setTrialExpired(value: Boolean) = update { trialExpired = value }

    fun setTrialMessage(value: String?) = update { trialMessage = value }

    fun setTrialDaysCounter(value: Int) = update { trialDaysCounter = value }

    fun setUnlockButtonText(value: String) = update { unlockButtonText = value }

    fun setUnlockHint(value: String?) = update { unlockHint = value }

    fun setSelectButtonText(value: String) = update { selectButtonText = value }

    fun setImageResId(value: Int) = update { imageResId = value }

    fun setTryButtonVisible(value: Boolean) = update { tryVisible = value }

    fun setCloseButtonVisible(value: Boolean) = update { closeVisible = value }

    fun setSelectButtonVisible(value: Boolean) = update { selectVisible = value }

    fun setOnUnlockClick(action: () -> Unit) {
        onUnlockClick = action
    }

    fun setOnUnlockResult(action: (UnlockFlow.Result) -> Unit) {
        onUnlockResult = action
    }

    fun setOnSelectClick(action: () -> Unit) {
        onSelectClick = action
    }

    fun setOnCancel(action: () -> Unit) {
        onCancel = action
    }

    /** Builds the dialog and shows it. */
    fun prepare() {
        // A second call throws instead of building a new dialog over the first one.
        check(dialog == null) { "already prepared" }
        val activity = fragment.requireActivity()
        val root = LinearLayout(activity)
        root.orientation = LinearLayout.VERTICAL
        // 16 dp converted to px; at a density of 2 this is 32 px.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        root.setPadding(pad, pad, pad, pad)
        imageView = ImageView(activity).also { root.addView(it) }
        if (message != null) root.addView(TextView(activity).also { it.text = message })
        trialView = TextView(activity).also { root.addView(it) }
        hintView = TextView(activity).also { root.addView(it) }
        unlockButton = Button(activity).also { root.addView(it) }
        tryButton = Button(activity).also { it.text = RtlConfig.get("Try"); root.addView(it) }
        selectButton = Button(activity).also { root.addView(it) }
        closeButton = Button(activity).also { it.text = RtlConfig.get("Close"); root.addView(it) }
        unlockButton.setOnClickListener { onUnlockClicked() }
        // Try and Close only dismiss the dialog, which dispatches onFinish; neither runs onCancel,
        // which only a cancel triggers.
        tryButton.setOnClickListener { dialog?.dismiss() }
        closeButton.setOnClickListener { dialog?.dismiss() }
        selectButton.setOnClickListener { onSelectClick?.invoke() }
        val d = AlertDialog.Builder(activity).setTitle(title).setView(root).setCancelable(true).create()
        d.setOnCancelListener { onCancel?.invoke() }
        d.setOnDismissListener { onFinish.dispatch(null) }
        // The dialog is assigned only after the views exist, so from here on update redraws them.
        dialog = d
        updateViews()
        d.show()
    }

    private fun onUnlockClicked() {
        onUnlockClick?.invoke()
        // The unlock-result action is read when the flow answers, not at click time, so an action
        // set after the click is the one that runs; the dialog is dismissed first.
        UnlockFlow(fragment.requireActivity()).start { result ->
            val callback = onUnlockResult
            dialog?.dismiss()
            callback?.invoke(result)
        }
    }

    /**
     * The field changes at once; the views follow only if the dialog exists, and otherwise
     * prepare's updateViews picks up the value.
     */
    private fun update(change: () -> Unit) {
        change()
        if (dialog != null) updateViews()
    }

    private fun updateViews() {
        val resources = fragment.resources
        imageView.visibility = if (imageResId == -1) View.GONE else View.VISIBLE
        if (imageResId != -1) imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, imageResId, null))
        // A set trial message wins over the expired text, which wins over the counter. For
        // example, expired with a counter of 3 shows the trial-over text, and no message, not
        // expired and a counter of -1 hides the line.
        val trialText = when {
            trialMessage != null -> trialMessage
            trialExpired -> RtlConfig.get("Landscape trial period is over")
            trialDaysCounter >= 0 -> RtlConfig.format("Days left: {0}", trialDaysCounter)
            else -> null
        }
        trialView.text = trialText
        trialView.visibility = if (trialText == null) View.GONE else View.VISIBLE
        hintView.text = unlockHint
        hintView.visibility = if (unlockHint == null) View.GONE else View.VISIBLE
        unlockButton.text = unlockButtonText
        selectButton.text = selectButtonText
        // Try is hidden once the trial is over, whatever setTryButtonVisible says.
        tryButton.visibility = if (tryVisible && !trialExpired) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
        selectButton.visibility = if (selectVisible) View.VISIBLE else View.GONE
    }
}
