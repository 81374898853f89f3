package http

import java.io.IOException
import monitors.NetworkMonitor
import okhttp3.Interceptor
import okhttp3.Response

/** Fails a call at once while the device is offline. */
class NetworkInterceptor(private val monitor: NetworkMonitor) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!monitor.networkState().isAvailable) throw IOException("offline")
        return chain.proceed(chain.request())
    }
}
