package migration

import android.content.Context
import androidx.documentfile.provider.DocumentFile

/** The move of the landscapes kept in the app's old external folder to where the app keeps them now. */
object Migration {
    /** Where one landscape went. */
    class Entry(@JvmField val document: DocumentFile)

    @JvmStatic
    fun needsMigration(context: Context) = StorageMigrationTask.isRequired(context)
}
