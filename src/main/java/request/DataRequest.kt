package request

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import migration.Migration
import migration.StorageMigrationTask
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import state.DataChange
import java.io.File

/**
 * Moves the landscapes left in the app's old external folder (a [StorageMigrationTask]) and tells,
 * by landscape id, where each went. Its progress goes to the live data of [setProgressData].
 */
class DataRequest {
    @JvmField
    val onFinish = EventSignal<Event>()
    private var progressData: MutableLiveData<DataChange>? = null
    private var migrated = emptyMap<String, Migration.Entry>()
    private var task: StorageMigrationTask? = null

    fun setProgressData(data: MutableLiveData<DataChange>) {
        progressData = data
    }

    fun getMigratedDocuments(): Map<String, Migration.Entry> = migrated

    fun start() {
        val context = Platform.getContext()
        val old = StorageMigrationTask.legacyDir(context)?.listFiles().orEmpty()
        val dir = File(context.filesDir, "landscapes")
        val task = StorageMigrationTask()
        this.task = task
        task.onFinishSignal.addOnce { e ->
            migrated = old.filter { File(dir, it.name).exists() }
                .associate { Uri.fromFile(it).toString() to Migration.Entry(DocumentFile.fromFile(File(dir, it.name))) }
            progressData?.value = DataChange(false)
            onFinish.dispatch(e)
        }
        progressData?.value = DataChange(true)
        task.start()
    }

    /** A move still running is cancelled, without telling [onFinish]. */
    fun dispose() {
        onFinish.removeAll()
        task?.dispose()
        task = null
    }
}
