/*
 * Publishes heartbeats to its observers. start reads the current network state, subscribes to
 * network and app-state changes, and beats once. Every change and every ticker expiry goes through
 * beat, which restarts the 60-second countdown only while the device is online and the app is in
 * the foreground. App-state changes are also recorded as SDK events.
 */
package monitors

import a0.CountdownTimer
import android.os.SystemClock
import data.NetworkRegistry
import data.SdkEvent
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.Dispatchers
import observable.NetworkTokenHolder
import support.Logger

/**
 * Beats at once and then every [BEAT_MILLIS] while the network is up and the app is in the
 * foreground; each beat carries the milliseconds since the SDK started.
 */
internal class BreathMonitor(
    private val startTimeMillis: Long,
    val networkMonitor: NetworkMonitor,
    private val appStateMonitor: AppStateMonitor,
    private val events: NetworkRegistry,
    logger: Logger,
) : NetworkTokenHolder<Long>(logger) {
    val ticker = CountdownTimer(BEAT_MILLIS, Dispatchers.IO, Dispatchers.IO) { beat() }
    var networkToken: Subscriptions.Token? = null
    var appStateToken: Subscriptions.Token? = null
    @Volatile private var online = false
    @Volatile private var foreground = true

    fun start() {
        online = networkMonitor.networkState().isAvailable
        networkToken = networkMonitor.observe {
            online = it.isAvailable
            beat()
        }
        appStateToken = appStateMonitor.observe {
            foreground = it.type == AppStateMonitor.State.Type.FOREGROUND
            events.record(SdkEvent("app_state", mapOf("state" to it.type.name, "reason" to it.reason.name)))
            beat()
        }
        beat()
    }

    private fun beat() {
        // Stopping first makes each change reset the countdown, so beats never pile up, and a
        // pending beat is dropped when the device goes offline or the app goes to the background.
        ticker.stop()
        if (!online || !foreground) return
        publish(SystemClock.elapsedRealtime() - startTimeMillis)
        ticker.start()
    }

    companion object {
        const val BEAT_MILLIS = 60_000L
    }
}
