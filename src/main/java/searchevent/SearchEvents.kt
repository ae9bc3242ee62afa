package searchevent

import data.Params
import permission.PermissionCallback
import rs.lib.mp.event.Event

/** The location search asks its host to open an activity (request code tells which). */
class OpenActivityEvent(@JvmField val params: Params?, @JvmField val requestCode: Int) : Event("openActivity")

/** The location search needs permissions; the answer goes to [callback]. */
class PermissionRequestEvent(@JvmField val permissions: Array<String>, @JvmField val callback: PermissionCallback) : Event("permissionRequest")

/** A short message for the host to show; [duration] is 0 short, 1 long. */
class ToastEvent(@JvmField val text: String, @JvmField val duration: Int) : Event("toast")
