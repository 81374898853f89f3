package device

import android.content.Context
import android.net.ConnectivityManager

/** Names the kind of network the device is on. */
class NetworkStatus(context: Context) {
    private val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Suppress("DEPRECATION")
    fun type(): String = manager.activeNetworkInfo?.takeIf { it.isConnected }?.typeName?.lowercase() ?: "none"
}
