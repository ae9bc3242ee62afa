/*
 * Builds a MaterialShowcaseView that highlights the target view with a localized hint about
 * creating a landscape from a photo, using a themed mask color and a radius taken from 48 dp. The
 * caller's onDismiss runs from the listener's b callback, and a does nothing.
 */
package app.camera

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import colors.ColorIds
import display.DisplayUtil
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView
import uk.co.deanwild.materialshowcaseview.e_2
import locale.RtlConfig

object ShowcaseTips {
    @JvmStatic
    fun showTip(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
        val maskColor = ContextCompat.getColor(activity, ColorIds.showcaseMask)
        // Half of 48 dp in pixels: at 3x density, 144 px gives 72.
        val radius = DisplayUtil.dpToPx(activity, 48) / 2
        return MaterialShowcaseView.Builder(activity)
            .setTarget(target)
            .i(RtlConfig.localize("Create landscape from your photo"))
            .e(maskColor)
            .h(true)
            .c(true)
            .b(true)
            .f(radius)
            .d(object : e_2 {
                override fun b(showcase: MaterialShowcaseView) {
                    onDismiss()
                }

                override fun a(showcase: MaterialShowcaseView) {
                }
            })
            .build()
    }
}
