/*
 * Shows a five-star rating bar in a dialog; OK passes the chosen whole stars to onRated, which
 * either opens the rate page or thanks the user with a toast. The dialog is kept so that dispose
 * can close it if it is still open.
 */
package dialog

import android.app.AlertDialog
import android.widget.RatingBar
import android.widget.Toast
import app.landscape.organizer.MainFragment
import locale.RtlConfig

/** Asks the user for stars; from [minStars] on they are sent to the store page to rate there. */
class RatingController(private val fragment: MainFragment) {
    /**
     * With the default of 5, only a full rating opens the store page; after setMinStars(4), 4 or 5
     * stars open it too.
     */
    private var minStars = 5
    private var dialog: AlertDialog? = null

    fun setMinStars(stars: Int) {
        minStars = stars
    }

    fun show() {
        val bar = RatingBar(fragment.requireContext()).apply { numStars = 5; stepSize = 1f }
        dialog = AlertDialog.Builder(fragment.requireContext())
            .setTitle(RtlConfig.get("Rate the app"))
            .setView(bar)
            .setPositiveButton(RtlConfig.get("OK")) { _, _ -> onRated(bar.rating.toInt()) }
            .setNegativeButton(RtlConfig.get("Cancel"), null)
            .show()
    }

    private fun onRated(stars: Int) {
        // Pressing OK without choosing any stars gives 0, so the user gets the toast.
        if (stars >= minStars) fragment.openRatePage()
        else Toast.makeText(fragment.requireContext(), RtlConfig.get("Thank you!"), Toast.LENGTH_SHORT).show()
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
