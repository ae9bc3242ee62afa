package config

import shared.HostSettings
import storage.StorageAccess

/** Where the app may store user files: scoped storage from Android 10 on, and the access granted. */
object StorageConfig {
    @JvmStatic
    val scopedStorage: Boolean
        get() = HostSettings.scopedStorage
    @JvmField
    val storageAccess = StorageAccess()
}
