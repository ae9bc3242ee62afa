/*
 * Builds an ActivityBridge for the given Activity, or returns null.
 */
package shared

import android.app.Activity
import bridge.ActivityBridge

interface ActivityBridgeFactory {
    fun create(activity: Activity): ActivityBridge?
}
