/*
 * A Synchronizer whose pass snapshots the pending events, uploads them in one call and then
 * deletes exactly that snapshot by id.
 */
package sync

import analytics.AnalyticsUploader
import data.NetworkRegistry
import kotlinx.coroutines.CoroutineDispatcher
import monitors.BreathMonitor
import support.Logger

/** Uploads the queued SDK events and drops them once uploaded. */
internal class AnalyticsSynchronizer(
    breathMonitor: BreathMonitor,
    private val events: NetworkRegistry,
    private val uploader: AnalyticsUploader,
    logger: Logger,
    dispatcher: CoroutineDispatcher,
) : Synchronizer(breathMonitor, logger, dispatcher) {
    override suspend fun sync() {
        val pending = events.pending()
        // No upload call is made when nothing is pending.
        if (pending.isEmpty()) return
        uploader.upload(pending)
        // Reached only when upload returns; if it throws, every event stays queued for the next
        // beat and Synchronizer logs the failure.
        pending.forEach { events.remove(it.id) }
    }
}
