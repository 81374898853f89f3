package trackers

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import support.Logger

/** Sends a queued ad event through the tracker named in its row; true once it is delivered. */
class TrackerDispatcher(private val trackers: List<AdTracker>, private val logger: Logger, private val dispatcher: CoroutineDispatcher) {
    suspend fun dispatch(event: StorableAdvertisingEvent): Boolean = withContext(dispatcher) {
        val tracker = trackers.find { it.name == event.tracker } ?: return@withContext true.also { logger.d("no tracker ${event.tracker}") }
        runCatching { tracker.send(event) }.onFailure { logger.d("${event.eventType} not sent: ${it.message}") }.isSuccess
    }
}
