/*
 * Keeps the queue of ad events that trackers send. queue writes one row, pending reads all of
 * them, and remove deletes one by id, each on the given dispatcher.
 */
package data

import android.content.Context
import dao.AdvertisingEventDao
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import provider.Dependencies
import support.Logger
import support.PayloadEnricher

/** The queue of ad events, one row for each tracker that is to send it. */
class AnalyticsRepository(
    private val context: Context,
    private val dao: AdvertisingEventDao,
    private val deps: Dependencies,
    private val payloadEnricher: PayloadEnricher,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) {
    suspend fun queue(adId: String, eventType: String, tracker: String, payload: Map<String, Any?>) = withContext(dispatcher) {
        logger.d("queue $eventType of $adId for $tracker")
        val ids = deps.generatedIds
        // Each row gets a fresh id from the shared generator, the insert time in epoch
        // milliseconds and the enriched payload with the app's package name added; a caller's own
        // "app" key is overwritten, because the right side of + wins.
        dao.insert(StorableAdvertisingEvent(ids.next(), adId, System.currentTimeMillis(), eventType, tracker,
            payloadEnricher.enrich(payload + ("app" to context.packageName)), ids.sessionId, deps.storedIds.id()))
    }

    suspend fun pending(): List<StorableAdvertisingEvent> = withContext(dispatcher) { dao.getAll() }

    suspend fun remove(id: String) = withContext(dispatcher) { dao.delete(id) }
}
