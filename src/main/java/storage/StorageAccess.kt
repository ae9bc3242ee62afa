package storage

import settings.Prefs

/** The user's grant of a folder for landscapes under scoped storage: granted, asked and waiting, or neither. */
class StorageAccess {
    fun isGranted(): Boolean = Prefs.getString(KEY_URI) != null

    fun isPending(): Boolean = Prefs.getBoolean(KEY_PENDING)

    fun setPending(pending: Boolean) = Prefs.setBoolean(KEY_PENDING, pending)

    fun grant(treeUri: String) {
        Prefs.setString(KEY_URI, treeUri)
        setPending(false)
    }

    fun reset() {
        Prefs.remove(KEY_URI)
        Prefs.remove(KEY_PENDING)
    }

    private companion object {
        const val KEY_URI = "storage_tree_uri"
        const val KEY_PENDING = "storage_access_pending"
    }
}
