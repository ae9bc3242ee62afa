package navigation

import android.view.View
import androidx.fragment.app.FragmentActivity

/** The toolbar's up button: it goes back, as the back key does. */
class NavigationClickListener(private val activity: FragmentActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.onBackPressedDispatcher.onBackPressed()
    }
}
