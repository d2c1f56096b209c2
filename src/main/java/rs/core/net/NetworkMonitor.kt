/*
 * Answers whether the device has a usable connection, and fires the shared events signal when the
 * platform reports a network change. On first access, the init block registers a
 * ConnectivityCallback for cellular, Wi-Fi, VPN and Ethernet networks. Each callback method posts
 * its fire onto the App thread, so listeners of events run there and not on the system callback
 * thread. Connection queries read the ConnectivityManager fresh on every call, so no connection
 * state is cached here.
 */
package rs.core.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import rs.core.App
import rs.core.Platform
import rs.core.event.UnitSignal
import rs.core.service.CrashReporter
import rs.core.severe

object NetworkMonitor {

    val events = UnitSignal()

    private val connectivityReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                events.fire()
            }
        }
    }

    init {
        registerCallback()
    }

    /**
     * On API 29 and later, a connection counts only if the active network's capabilities include
     * Wi-Fi, cellular, VPN or Ethernet transport. With no active network the capabilities are
     * null, which gives false. Older versions use the NetworkInfo connected flag instead.
     */
    private fun hasConnection(): Boolean {
        val cm = (Platform.context().getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager
        val capabilities: NetworkCapabilities?
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                capabilities = cm.getNetworkCapabilities(cm.activeNetwork)
            } catch (e: SecurityException) {
                CrashReporter.recordException(e)
                // A refused capability check is reported and treated as connected, so callers such
                // as UploadTask.handleIoError report a general load error rather than
                // noConnection.
                return true
            }
            if (capabilities == null) return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        }

        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null && activeNetwork.isConnected
    }

    private fun registerCallback() {
        val cm = (Platform.context().getSystemService(Context.CONNECTIVITY_SERVICE)) as ConnectivityManager
        val callback: ConnectivityManager.NetworkCallback = ConnectivityCallback()

        // Transport types added to one request are alternatives, so a network with any of these
        // four transports triggers the callback.
        val requestBuilder = NetworkRequest.Builder()
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)

        try {
            cm.registerNetworkCallback(requestBuilder.build(), callback)
        } catch (e: SecurityException) {
            // Registration failure is only logged; events then never fires from the callback, but
            // isConnected still works because it queries the manager directly.
            severe("registerNetworkCallback() failed. Security Exception, $e")
        }
    }

    /**
     * Without this rename, the property getter and the isConnected() function would share one JVM
     * signature; the rename keeps isConnected() for the static function.
     */
    @get:JvmName("isConnectedValue")
    val isConnected: Boolean
        get() = hasConnection()

    @JvmStatic
    fun isConnected(): Boolean = hasConnection()

    class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // System network callbacks arrive off the App thread, so each one hops there before
            // firing events.
            App.thread().postTask { notifyAvailable() }
        }

        private fun notifyAvailable() {
            events.fire()
        }

        // This can fire repeatedly for one network as its capabilities change, so listeners may
        // get several events for a single connection.
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            App.thread().postTask { notifyCapabilitiesChanged() }
        }

        private fun notifyCapabilitiesChanged() {
            events.fire()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            App.thread().postTask { notifyLost() }
        }

        private fun notifyLost() {
            events.fire()
        }
    }
}
