package permission

/** Gets the grant results of one permission request, in the order the permissions were asked. */
fun interface PermissionCallback {
    fun onResult(grantResults: IntArray)
}
