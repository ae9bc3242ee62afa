/*
 * Offers a newly added landscape in a feature dialog. The title is the translated manifest name,
 * and confirming selects that landscape in the app. If the dialog was shown long enough, its
 * dismissal marks the landscape as offered in GuideOptions and logs an analytics event keyed by
 * landscapeName.
 */
package app.guide

import app.core2.App
import common.Analytics
import locale.RtlConfig as Translator
import options.GuideOptions
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NewLandscapeOffer(host: GuideController, landscapeId: String, imageId: Int) :
    NewFeatureDialog(host) {
    private val landscapeId: String
    var landscapeName: String

    init {
        this.landscapeId = landscapeId
        // landscapeName starts as the id, and it is the value marked and logged on dismissal.
        landscapeName = this.landscapeId
        imageResId = imageId
        // An id missing from the collection makes this cast throw.
        val info: LandscapeInfo = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // A manifest with no name throws IllegalStateException.
        title = Translator.translate(info.manifest.name ?: error("Required value was null."))
        summary = Translator.translate("New landscape")
        buttonText = Translator.translate("Open")
    }

    override fun onConfirmed() {
        val app: App = getApp()
        app.selectLandscape(landscapeId, false)
    }

    override fun onCancelled() {
        // Cancelling after the dialog has stopped running does nothing.
        if (!this.isRunning) return
        this.dismiss()
    }

    override fun onDismissed() {
        if (this.wasShownLongEnough()) {
            GuideOptions.markLandscapeOffered(landscapeName)
            val properties: MutableMap<String, String> = HashMap()
            properties.put("featureId", landscapeName)
            Analytics.logEvent("new_landscape_offered", properties)
        }
    }
}
