package yo.lib.mp.model.repository

import org.json.JSONObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.ExecutorTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadController
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The app's settings, kept as one JSON object in options.json. [read] and [write] are the same
 * instance: callers change [json], then [apply] (tells listeners and saves) or [invalidate] (saves).
 * [apply] may come from any thread; the listeners are told on the main thread.
 * Saving runs on a background thread with a copy of the JSON taken when it is asked for.
 */
class Options private constructor(val path: String) {
    @JvmField
    val onChange = EventSignal<Event>()
    @JvmField
    val onSaveTaskLaunch = EventSignal<Event>()
    var json = JSONObject()
        private set
    /** The load step the host runs before the model is used; null when the host sets none. */
    @JvmField
    var loadTask: rs.lib.mp.task.Task2? = null
    var isLoaded = false
        private set
    private val saver = Executors.newSingleThreadExecutor { r -> Thread(r, "options-save").apply { isDaemon = true } }

    /** Reads options.json; a missing or broken file gives empty options. */
    fun load() {
        val file = File(path)
        json = try {
            if (file.isFile) JSONObject(file.readText()) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        isLoaded = true
        onChange.dispatch(Event(Event.DEFAULT_TYPE).also { it.target = this })
    }

    fun apply() {
        ThreadController.main.execute { onChange.dispatch(Event(Event.DEFAULT_TYPE).also { it.target = this }) }
        invalidate()
    }

    /** Saves a copy of the current JSON in the background; [onSaveTaskLaunch] carries the save task. */
    fun invalidate() {
        val text = json.toString(2)
        val task = object : ExecutorTask<Unit>(saver) {
            override fun doRun() {
                val file = File(path)
                file.parentFile?.mkdirs()
                val tmp = File("$path.tmp")
                tmp.writeText(text)
                if (!tmp.renameTo(file)) {
                    file.writeText(text)
                    tmp.delete()
                }
            }
        }
        task.name = "Options.save"
        onSaveTaskLaunch.dispatch(TaskEvent("saveTaskLaunch").also { it.target = task })
        task.start()
    }

    /** Waits until the saves asked for so far are written. */
    fun flush() {
        saver.submit {}.get(10, TimeUnit.SECONDS)
    }

    companion object {
        private var instance: Options? = null

        @JvmStatic
        fun instantiate(path: String): Options {
            val options = Options(path)
            instance = options
            return options
        }

        @JvmStatic
        val read: Options
            get() = checkNotNull(instance) { "Options not instantiated" }

        @JvmStatic
        val write: Options
            get() = read
    }
}
