package tracking

import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import support.Logger
import trackers.AdTracker

/** Hands an ad event to every tracker, noting whether the app was in the foreground. */
internal class AdEventTracker(private val trackers: List<AdTracker>, appStateMonitor: AppStateMonitor, private val logger: Logger) {
    @Volatile private var foreground = true

    init {
        appStateMonitor.observe { foreground = it.type == AppStateMonitor.State.Type.FOREGROUND }
    }

    fun track(ad: StorableAdvertising, eventType: String, payload: Map<String, Any?> = emptyMap()) {
        logger.d("track $eventType of ${ad.id}")
        trackers.forEach { it.queue(ad, eventType, payload + ("foreground" to foreground)) }
    }
}
