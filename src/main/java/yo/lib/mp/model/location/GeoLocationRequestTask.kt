/*
 * Turns a device position into a location. On start it either uses the monitor's known place at
 * once or listens for onLocationChange and arms a timeout. The first place drops the listener and
 * the timeout and starts a single LocationInfoDownloadTask. When that finishes, the info is marked
 * auto-detected, its id is stored in the monitor's info and the task completes. Cancelling undoes
 * the listener, the timeout and the download.
 */
package yo.lib.mp.model.location

import rs.lib.mp.RsError
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Finds the location of the device: waits for the monitor's place (at most [timeoutMs]; with
 * [fastDetection] a place known already is taken at once), then asks the location server for the
 * location there. [locationInfo] stays null when no place came in time.
 */
class GeoLocationRequestTask(private val monitor: GeoLocationMonitor) : Task2() {
    @JvmField
    var fastDetection = false
    @JvmField
    var timeoutMs = 20000L
    @JvmField
    var locationInfo: LocationInfo? = null
    private var downloadTask: LocationInfoDownloadTask? = null
    /**
     * The timeout fails the task only while it runs and no download has started. Once a place has
     * come, the download's outcome decides.
     */
    private val timeout = Runnable { if (isRunning && downloadTask == null) finishWithoutPlace() }
    private val onLocation = EventListener<DataEvent<DoubleArray>> { e -> e.data?.let { download(it[0], it[1]) } }

    override fun doStart() {
        val info = monitor.info
        if (fastDetection && info.isKnown) {
            download(info.latitude, info.longitude)
            return
        }
        monitor.onLocationChange.add(onLocation)
        threadController.postDelayed(timeout, timeoutMs)
    }

    private fun finishWithoutPlace() {
        monitor.onLocationChange.remove(onLocation)
        errorFinish(RsError("timeout", "Location not detected"))
    }

    private fun download(latitude: Double, longitude: Double) {
        monitor.onLocationChange.remove(onLocation)
        threadController.cancel(timeout)
        // The listener and timeout are dropped first. This return stops a second place, or one
        // after the task ended, from starting another download.
        if (downloadTask != null || !isRunning) return
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest.forPosition(latitude, longitude))
        downloadTask = task
        task.onFinishSignal.add { e ->
            val t = (e as TaskEvent).getTask() as LocationInfoDownloadTask
            // A download ending after the task was cancelled or failed must not finish it twice.
            if (isFinished) return@add
            val error = t.error
            if (error != null) {
                errorFinish(error)
                return@add
            }
            // A null info with no error still calls done(), leaving locationInfo null.
            locationInfo = t.info?.also {
                it.isAutoDetected = true
                monitor.info.locationId = it.id
                it.apply()
            }
            done()
        }
        task.start()
    }

    override fun doCancel() {
        monitor.onLocationChange.remove(onLocation)
        threadController.cancel(timeout)
        downloadTask?.cancel()
    }
}
