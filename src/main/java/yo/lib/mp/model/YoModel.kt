/*
 * Singleton holding the app's managers, repositories and edition and store flags. requestAccess
 * lazily creates one shared LoadTask that loads locations and landscapes and, when options is
 * initialized, also loads options and then configures server hosts through initYoServers.
 * buildAsyncAccess bundles that task with the RTL config load, and isLoaded reports whether the
 * shared task has finished.
 */
package yo.lib.mp.model

import random.RandomGenerator
import util.MapUtil
import core.AsyncAccess
import common.BuildConfig
import core.DebugLog
import platform.Platform
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.FunctionTask
import yo.lib.mp.model.appdata.AppdataRepository
import yo.lib.mp.model.landscape.LandscapeRepository
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.server.YoServer
import locale.RtlConfig

object YoModel {
    const val SERVER_CLIENT_ID = "android"
    const val BETA_SERVER_NAME = "beta"
    const val SERVER_NAME1 = "android1"
    const val SERVER_NAME2 = "android2"
    const val SERVER_NAME3 = "android3"
    const val SERVER_NAME4 = "android4"
    const val LOCATION_SERVER_NAME1 = "location1"
    const val LOCATION_SERVER_NAME2 = "location2"
    const val LOCATION_BETA_SERVER_NAME = "beta_location"

    private var _loadTask: LoadTask? = null
    @JvmField
    val ad = YoAdvertisingModel()
    lateinit var landscapeManager: YoLandscapeManager
    lateinit var options: YoOptions
    lateinit var remoteConfig: YoRemoteConfig
    val locationManager = LocationManager()
    lateinit var randomLandscapeController: YoRandomLandscapeController
    val licenseManager = LicenseManager()
    @JvmField
    val landscapeRepo = LandscapeRepository()
    val showcaseRepo = LandscapeShowcaseRepository()
    val appdataRepo = AppdataRepository()

    @JvmField
    var edition: Edition = Edition.UNLIMITED
    @JvmField
    var store: Store = Store.PLAY_STORE
    @JvmField
    var avoidStoreLinking: Boolean = false

    @JvmStatic
    val isFree: Boolean
        get() = (edition == Edition.FREE)

    private val randomiseLocationServerName: String
        get() {
            // A value below 0.5 selects LOCATION_SERVER_NAME1; anything else selects
            // LOCATION_SERVER_NAME2.
            val r = RandomGenerator.instance.getRandomNumber()
            if (r < 0.5) {
                return LOCATION_SERVER_NAME1
            }
            return LOCATION_SERVER_NAME2
        }

    private val randomiseYoServerName: String
        get() {
            // The value splits into quarter-wide bands: 0.1 gives SERVER_NAME2, 0.3 gives
            // SERVER_NAME3, 0.6 gives SERVER_NAME4 and 0.8 gives SERVER_NAME1.
            val rnd = RandomGenerator.instance.getRandomNumber()
            if (rnd < 0.25) return SERVER_NAME2
            if (rnd < 0.5) return SERVER_NAME3
            return if (rnd < 0.75) SERVER_NAME4 else SERVER_NAME1
        }

    @JvmStatic
    fun buildAsyncAccess(): AsyncAccess {
        val task = CompositeTask()
        task.add(RtlConfig.instance.requestLoadTask())
        task.add(this.requestAccess())
        return AsyncAccess(task)
    }

    @JvmStatic
    fun start() {
        this.locationManager.start()
        this.landscapeRepo.start()
    }

    fun initYoServers() {
        val yoServerName = randomiseYoServerName
        // Beta builds use the beta host and may replace the whole URL with the one stored in
        // options; other builds use the random host.
        val name1 = if (BuildConfig.isBeta) BETA_SERVER_NAME else yoServerName
        var url = "https://$name1.server.example"
        if (BuildConfig.isBeta) {
            // options is read here and again for the client id, so this method must only run once
            // options is initialized, which LoadTask checks before scheduling it.
            val options = options
            val s = options.getServerUrl()
            if (s != null) url = s
        }
        YoServer.instantiate(url, options.getClientId())
        YoServer.version = 2
        val params = YoServer.params
        params.put("client", SERVER_CLIENT_ID)
        params.put("build", MpAppVersion.name)
        if (store == Store.HUAWEI) {
            params.put("hms", null)
        }
        // LandscapeServer gets its defaults only after client, build and the optional hms key are
        // in params.
        LandscapeServer.setDefaultParams(MapUtil.toMap(params))

        val serverName = randomiseLocationServerName
        val name2 = if (BuildConfig.isBeta) LOCATION_BETA_SERVER_NAME else serverName
        val locationServerUrl = "https://$name2.server.example"
        YoServer.setLocationServerUrl(locationServerUrl)
    }

    val isLoaded: Boolean
        get() {
            val task = this._loadTask
            return if (task == null) false else task.isFinished
        }

    fun requestAccess(): LoadTask {
        // Repeated calls return the same task instance; the finish log listener is attached only
        // when it is first created.
        Platform.get().assertNotUiThread()
        var result = this._loadTask
        if (result == null) {
            result = LoadTask()
            this._loadTask = result

            result.onFinishSignal.listen {
                    DebugLog.info("YoModel", "load task finished")
                }
        }
        return result
    }

    class LoadTask : CompositeTask() {
        override fun doInit() {
            // Cancelling is disabled because every caller of requestAccess shares this one task.
            this.isCancellable = false
            val self = this
            val model = YoModel
            self.add(model.locationManager.requestLoadTask())
            self.add(model.landscapeRepo.requestLoadTask())
            // Without options, neither the options load nor server initialization is added;
            // initYoServers is added after the options load because it reads options.
            if (YoModel::options.isInitialized) {
                self.add(model.options.loadTask)
                self.add(FunctionTask {
                    initYoServers()
                }, false, "successive")
            }
        }
    }
}
