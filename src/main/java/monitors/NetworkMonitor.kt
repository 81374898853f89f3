/*
 * Tracks connectivity through a NetworkState callback, which reports a change only when
 * availability flips. Changes reach the listener first and then the observers, one at a time, on a
 * single-lane scope. Setting callback registers it again, and observe registers it if it is not
 * registered yet; request and manager must be set before either. networkState prefers the
 * callback's state and falls back to the active network info.
 */
package monitors

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import observable.NetworkTokenHolder
import support.Logger

/** Follows the device's connectivity through a ConnectivityManager callback. */
class NetworkMonitor(logger: Logger, dispatcher: CoroutineDispatcher) :
    NetworkTokenHolder<NetworkMonitor.Connection>(logger) {

    data class Connection(val isAvailable: Boolean)

    lateinit var request: NetworkRequest
    lateinit var manager: ConnectivityManager
    var listener: ((Connection) -> Unit)? = null
    /**
     * Setting unregisters the old callback before registering the new one; setting null leaves
     * nothing registered.
     */
    var callback: NetworkState? = null
        set(value) {
            stop()
            field = value
            start()
        }
    private var registered = false
    /** One change at a time, in the order that the callback gave them. */
    private val changes = CoroutineScope(dispatcher.limitedParallelism(1))

    @Suppress("DEPRECATION")
    fun currentNetworkState() = Connection(manager.activeNetworkInfo?.isConnected == true)

    fun networkState(): Connection = callback?.state ?: currentNetworkState()

    /** Observing also registers the callback again after [stop]. */
    override fun observe(observer: (Connection) -> Unit): Subscriptions.Token = super.observe(observer).also { start() }

    @Synchronized
    private fun start() {
        val callback = callback ?: return
        // The flag keeps the same callback from being registered twice, which ConnectivityManager
        // rejects.
        if (registered) return
        callback.monitor = this
        manager.registerNetworkCallback(request, callback)
        registered = true
    }

    @Synchronized
    fun stop() {
        if (!registered) return
        manager.unregisterNetworkCallback(callback!!)
        registered = false
    }

    private fun changed(connection: Connection) {
        changes.launch {
            listener?.invoke(connection)
            publish(connection)
        }
    }

    class NetworkState(var state: Connection) : ConnectivityManager.NetworkCallback() {
        var monitor: NetworkMonitor? = null

        private val networks = mutableSetOf<Network>()

        override fun onAvailable(network: Network) {
            networks += network
            update(true)
        }

        /** Still available while another matching network is up. */
        override fun onLost(network: Network) {
            networks -= network
            update(networks.isNotEmpty())
        }

        private fun update(available: Boolean) {
            // When two networks come up, the first onAvailable flips the state to true and reports
            // it; the second finds the state unchanged and reports nothing.
            if (state.isAvailable == available) return
            state = Connection(available)
            monitor?.changed(state)
        }
    }
}
