package permission

import androidx.fragment.app.Fragment

/** Asks for permissions from a fragment and hands each answer to the callback of its request code. */
class PermissionController(val fragment: Fragment) {
    private val callbacks = HashMap<Int, PermissionCallback>()

    @Suppress("DEPRECATION")
    fun request(requestCode: Int, permissions: Array<String>, callback: PermissionCallback) {
        callbacks[requestCode] = callback
        fragment.requestPermissions(permissions, requestCode)
    }

    fun handles(requestCode: Int) = callbacks.containsKey(requestCode)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        callbacks.remove(requestCode)?.onResult(grantResults)
    }

    fun dispose() = callbacks.clear()
}
