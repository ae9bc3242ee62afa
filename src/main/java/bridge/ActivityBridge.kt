package bridge

import android.app.Activity
import android.content.Intent

/** Lets host-independent code start activities from the activity it is bound to. */
class ActivityBridge(val activity: Activity) {
    fun startActivity(intent: Intent) = activity.startActivity(intent)

    fun startActivityForResult(intent: Intent, requestCode: Int) = activity.startActivityForResult(intent, requestCode)
}
