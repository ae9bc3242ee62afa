/*
 * Picks and shows one dialog for a landscape's trial state, based on its trial day counter and
 * rewarded flag. When the counter is 0, an expired dialog lets the user unlock the landscape, pick
 * another one through the landscape organizer, or cancel. Cancelling, or an unlock result with
 * code 6, 2 or 5, puts the village landscape back wherever this landscape was in use. The other
 * outcomes are an unlocked alert and a plain trial dialog. On each path, the dialog going away
 * ends the guide through finish(), with an isFinished guard.
 */
package app.guide

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import app.core.YoHost
import app.landscape.organizer.MainFragment
import dialogs.DialogBuilder
import locale.RtlConfig
import m6.ErrorReporter
import platform.Platform
import callback.ResultCallback
import rs.lib.mp.event.EventListener
import unlock.LandscapeUnlocker
import unlock.UnlockFlow
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeTrialDialog(host: GuideController, private val landscapeId: String) : LocationGuide(host) {
    override fun doStart() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        // The counter is tested before the rewarded flag, so a rewarded trial whose counter has
        // reached 0 still gets the expired dialog rather than the unlocked alert.
        if (info.trialDaysCounter == 0) {
            showSelectLandscapeDialog()
        } else if (info.isRewardedTrial) {
            showUnlockedAlert()
        } else {
            showTrialDialog()
        }
    }

    /**
     * More than one listener can reach this, such as a builder's onFinish or the unlocked alert's
     * dismiss, so the guard keeps finish() from running twice.
     */
    private fun onTrialDialogDismissed() {
        if (isFinished) return
        finish()
    }

    /**
     * Trial fields are cleared only when the counter is 0, so a running trial keeps its timestamp
     * and rewarded flag while its uses are still replaced.
     */
    private fun resetLandscapeToVillage() {
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.trialDaysCounter == 0) {
            info.trialTimestamp = 0
            info.isRewardedTrial = false
        }
        val model = YoHost.getInstance().model
        val locationManager = model.locationManager
        val mainInfo = getApp().glModel.location

        val currentCityInfo = mainInfo.resolveCityInfo()

        // Only a city that currently shows this landscape is switched; the change is applied and
        // then selected on the main location so the displayed landscape follows.
        if (currentCityInfo.landscapeId == landscapeId) {
            currentCityInfo.landscapeId = "com.yowindow.village"

            currentCityInfo.apply()

            mainInfo.mainSelectLandscape(currentCityInfo.landscapeId)
        }

        // The geo location keeps its own landscape, so it is checked separately from the current
        // city.
        val geoLocationInfo = locationManager.geoLocationInfo
        if (geoLocationInfo.landscape == landscapeId) {
            geoLocationInfo.landscape = "com.yowindow.village"
            geoLocationInfo.apply()
        }
        // The location manager is applied even when neither the city nor the geo location matched.
        locationManager.apply()
    }

    private fun showSelectLandscapeDialog() {
        val mainFragment = getHost()
        // Unlike the other lookups, this one throws on a missing entry instead of casting.
        val landscapeInfo = LandscapeInfoCollection.get(landscapeId) ?: throw IllegalStateException("Required value was null.")

        val title = RtlConfig.translate("Landscape trial period is over")
        val builder = DialogBuilder(mainFragment, title, null, 1)
        builder.setTrialExpired(true)
        builder.setUnlockButtonText(RtlConfig.translate("Unlock landscape"))
        // Here prepare() runs before the message, callbacks and button settings are set, while
        // showTrialDialog calls it last.
        builder.prepare()

        builder.setTrialMessage(RtlConfig.formatTrialOverMessage(3))

        builder.setOnUnlockResult(object : (UnlockFlow.Result) -> Unit {
            override fun invoke(result: UnlockFlow.Result) {
                // result codes 6, 2 and 5 reset the landscape to the village
                if (result.code() != 6 && result.code() != 2 && result.code() != 5) {
                    // Any code other than 6, 2 or 5 is applied to the landscape and restarts its
                    // trial timestamp at now before saving. For example, code 1 shows the unlocked
                    // alert, while code 5 falls to the reset below.
                    LandscapeUnlocker.applyResult(landscapeInfo, result)
                    landscapeInfo.trialTimestamp = Platform.now()
                    landscapeInfo.apply()
                    showUnlockedAlert()
                } else {
                    resetLandscapeToVillage()
                }
            }
        })

        builder.setTryButtonVisible(false)
        builder.setCloseButtonVisible(false)
        builder.setSelectButtonVisible(true)
        builder.setSelectButtonText(RtlConfig.translate("Select a landscape"))

        // The action gets the builder so it can hide this dialog while the organizer is open and
        // later show or dismiss it.
        builder.setOnSelectClick(SelectLandscapeAction(builder, mainFragment, landscapeInfo))

        // Cancelling the expired dialog has the same effect as the reset-to-village unlock codes.
        builder.setOnCancel { this@LandscapeTrialDialog.resetLandscapeToVillage() }

        builder.setOnUnlockClick(EmptyUnlockAction)
        // However the expired dialog goes away, the guide ends.
        builder.onFinish().add(EventListener { onTrialDialogDismissed() })
    }

    private fun showTrialDialog() {
        // If the manifest is not loaded, the "?" title and image id -1 remain, the error is
        // reported and the dialog is still built.
        var title = "?"
        var imageResId = -1
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo

        if (info.hasManifest) {
            // A loaded manifest without a name throws instead of falling back to "?".
            val name = info.manifest.name ?: throw IllegalStateException("Required value was null.")
            title = RtlConfig.translate(name)
            imageResId = info.manifest.drawableId

        } else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }
        // The formatted sentence and the translated second sentence are joined with a single
        // space.
        val message =
            RtlConfig.format("\"{0}\" landscape is a part of Full Version.", title) +
                " " + RtlConfig.translate("However, you can try it now.")
        val mainFragment = getHost()
        val builder = DialogBuilder(mainFragment, title, message, 1)

        builder.setUnlockButtonText(RtlConfig.translate("Unlock landscape"))
        builder.setUnlockHint(RtlConfig.translate("All the landscapes available in Full Version of YoWindow"))
        builder.setSelectButtonVisible(false)
        builder.setImageResId(imageResId)
        // The builder receives the remaining trial days, which the expired path never sets.
        builder.setTrialDaysCounter(info.trialDaysCounter)
        builder.setOnUnlockClick(EmptyInfoAction)
        // Same guard as onTrialDialogDismissed, so finishing twice is avoided here too.
        builder.onFinish().add(object : EventListener<Any?> {
            override fun onEvent(e: Any?) {
                if (isFinished) return
                finish()
            }
        })
        builder.prepare()
    }

    /**
     * Uses the same "?" title fallback as showTrialDialog. Any dismissal of this alert ends the
     * guide.
     */
    private fun showUnlockedAlert() {
        var title = "?"
        val info = LandscapeInfoCollection.get(landscapeId) as LandscapeInfo
        if (info.hasManifest) {
            val name = info.manifest.name ?: throw IllegalStateException("Required value was null.")
            title = RtlConfig.translate(name)
        } else {
            ErrorReporter.report(IllegalStateException("manifest is not loaded yet, trial dialog skipped"))
        }

        val messageBuilder = AlertDialog.Builder(getContext())
        messageBuilder.setTitle(RtlConfig.format("Landscape \"{0}\" unlocked.", title))
        messageBuilder.setMessage(RtlConfig.formatUnlockedMessage(3))
        val dialog = messageBuilder.create()
        dialog.setOnDismissListener { _: DialogInterface? -> onTrialDialogDismissed() }
        dialog.show()
    }

    /**
     * Hides rather than dismisses the expired dialog, so it can reappear if the user leaves the
     * organizer without choosing. beginUiOperation is balanced by endUiOperation in
     * TrialSelectionCallback.
     */
    class SelectLandscapeAction(
        private val builder: DialogBuilder,
        private val mainFragment: MainFragment,
        private val info: LandscapeInfo) : () -> Unit {
        override fun invoke() {
            builder.dialog().hide()
            mainFragment.beginUiOperation()
            mainFragment.landscapeOrganizer.openLandscapeOrganizer(null, TrialSelectionCallback(builder, info, mainFragment))
        }

        /**
         * Selection dialog got finished.
         */
        class TrialSelectionCallback(
            private val builder: DialogBuilder,
            private val info: LandscapeInfo,
            private val mainFragment: MainFragment
        ): ResultCallback() {
            /**
             * A missing "selectedLandscapeId" extra counts as a cancel and brings the hidden
             * dialog back. A selection clears the trial fields when the counter is 0 and dismisses
             * the dialog. endUiOperation runs in both cases to match the earlier beginUiOperation.
             */
            override fun onResult(intent: Intent) {
                val cancelled = intent.getStringExtra("selectedLandscapeId") == null
                if (cancelled) {
                    builder.dialog().show()
                } else {
                    if (info.trialDaysCounter == 0) {
                        info.trialTimestamp = 0
                        info.isRewardedTrial = false
                    }
                    builder.dialog().dismiss()
                }
                mainFragment.endUiOperation()
            }
        }
    }

    /**
     * A stateless no-op handler shared as a singleton; EmptyInfoAction below behaves the same.
     */
    object EmptyUnlockAction : () -> Unit {
        override fun invoke() {}
    }

    object EmptyInfoAction : () -> Unit {
        override fun invoke() {}
    }
}
