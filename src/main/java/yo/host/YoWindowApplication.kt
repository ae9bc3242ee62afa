package yo.host

import android.app.Application
import android.content.res.Configuration
import app.core.YoHost
import hostmodel.HostModel

/** The process: creates the host, hands it its model and starts loading it. */
class YoWindowApplication : Application() {
    override fun onCreate() {
        super.onCreate()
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
