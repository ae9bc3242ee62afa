package migration

import android.content.Context
import platform.Platform
import rs.lib.mp.task.Task2
import settings.Prefs
import settings.SettingKeys
import java.io.File
import java.io.IOException

/**
 * Moves landscapes kept in the app's external folder (before scoped storage) into its own files
 * folder, where the app keeps them now.
 */
class StorageMigrationTask : Task2() {
    companion object {
        fun legacyDir(context: Context) = context.getExternalFilesDir(null)?.let { File(it, "landscapes") }

        @JvmStatic
        fun isRequired(context: Context): Boolean = legacyDir(context)?.listFiles()?.isNotEmpty() == true
    }

    override fun doStart() {
        val context = Platform.getContext()
        val owner = threadController
        Platform.getWorkerThread().post {
            val from = legacyDir(context)
            val to = File(context.filesDir, "landscapes").apply { mkdirs() }
            from?.listFiles()?.forEach { f ->
                val copied = try {
                    f.copyRecursively(File(to, f.name), overwrite = true)
                } catch (e: IOException) {
                    false
                }
                if (copied) f.deleteRecursively()
            }
            // What the migration prompt reads (MigrationStep) to stop offering it.
            Prefs.setBoolean(SettingKeys.MIGRATION_COMPLETE, true)
            owner.post { if (!isFinished) done() }
        }
    }
}
