package yo.host

import android.app.Application
import android.content.res.Configuration
import app.core.YoHost
import hostmodel.HostModel

/** The process: creates the host, hands it its model and starts loading it. */
open class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // One host per process (it sets process-wide singletons such as Picasso's): a runner that
        // creates the Application again in the same process (Robolectric, once a test) keeps it.
        if (YoHost.isCreated()) return
        YoHost.createInstance(this)
        val host = YoHost.getInstance()
        if (host.initError != null) return
        host.setModel(HostModel())
        host.loadModelThen(null)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (YoHost.isCreated() && YoHost.getInstance().initError == null) YoHost.getInstance().onConfigurationChanged(newConfig)
    }
}
