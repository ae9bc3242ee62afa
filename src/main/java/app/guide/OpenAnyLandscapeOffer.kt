/*
 * Invites the user to open any landscape for free. Confirming opens the landscape organizer with
 * nothing preselected. A dismissal after the dialog was shown long enough records the offer in
 * GuideOptions and logs an analytics event.
 */
package app.guide

import common.Analytics
import locale.RtlConfig as Translator
import options.GuideOptions
import yo.app.R

class OpenAnyLandscapeOffer(host: GuideController) : NewFeatureDialog(host) {
    init {
        title = Translator.translate("Open any landscape for free")
        // The dialog has no summary line, only the title, button and image.
        summary = null
        buttonText = Translator.translate("Select a landscape")
        imageResId = R.drawable.open_any_landscape
    }

    override fun onConfirmed() {
        getHost().getLandscapeOrganizer().openLandscapeOrganizer(null, null)
    }

    override fun onCancelled() {
        if (!this.isRunning) return
        this.dismiss()
    }

    override fun onDismissed() {
        if (this.wasShownLongEnough()) {
            GuideOptions.setOpenAnyLandscapeOffered(true)
            Analytics.logEvent("open_any_landscape_offered", null)
        }
    }
}
