package sync

import data.AnalyticsRepository
import kotlinx.coroutines.CoroutineDispatcher
import monitors.BreathMonitor
import support.Logger
import trackers.TrackerDispatcher

/** Sends the queued ad events and drops each one once it is sent. */
internal class TrackingSynchronizer(
    breathMonitor: BreathMonitor,
    private val queue: AnalyticsRepository,
    private val trackerDispatcher: TrackerDispatcher,
    logger: Logger,
    dispatcher: CoroutineDispatcher,
) : Synchronizer(breathMonitor, logger, dispatcher) {
    override suspend fun sync() {
        for (event in queue.pending()) {
            if (trackerDispatcher.dispatch(event)) queue.remove(event.id)
        }
    }
}
