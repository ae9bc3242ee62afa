package permission

import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Answers whether the app holds a permission, for code that has no activity at hand. */
object PermissionHelper {
    private var app: Application? = null

    @JvmStatic
    fun init(app: Application) {
        this.app = app
    }

    @JvmStatic
    fun isGranted(permission: String): Boolean {
        val a = checkNotNull(app) { "PermissionHelper.init() not called" }
        return ContextCompat.checkSelfPermission(a, permission) == PackageManager.PERMISSION_GRANTED
    }
}
