/*
 * Reads connectivity on demand and relays default-network changes to listeners on the main thread.
 */
package network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import platform.Platform
import rs.lib.mp.event.EventSignal

/**
 * Whether the device is online, from the connectivity service, and [onChange] on the main thread
 * (carrying [isConnected]) whenever a network comes or goes.
 */
object NetworkMonitor {
    @JvmField
    val onChange = EventSignal<Any>()

    /**
     * The service is looked up on each access; if it is null, the device counts as offline.
     */
    private val manager: ConnectivityManager?
        get() = Platform.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    @JvmStatic
    val isConnected: Boolean
        get() {
            val m = manager ?: return false
            val capabilities = m.getNetworkCapabilities(m.activeNetwork ?: return false) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }

    /**
     * The callback is registered once, when the object is first used; no changes are dispatched
     * before that.
     */
    init {
        manager?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = changed()
            override fun onLost(network: Network) = changed()
        })
    }

    private fun changed() {
        // The state is read again when the post runs, so listeners get its value at dispatch time
        // rather than at the moment of the callback.
        Platform.getMainThread().post { onChange.dispatch(isConnected) }
    }
}
