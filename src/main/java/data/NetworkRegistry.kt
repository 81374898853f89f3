/*
 * Turns SDK events into rows of the analytics queue. record and the named request helpers all go
 * through recordForAd, which builds the payload on the caller's thread and launches the insert on
 * a single-lane scope. Calls therefore return at once, and rows are written in call order. pending
 * and remove serve the upload that empties the queue.
 */
package data

import android.content.Context
import android.os.SystemClock
import common.KeyValueStorage
import connectivity.ConnectionMode
import dao.AnalyticEventDao
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import provider.Dependencies
import support.Logger
import support.PayloadEnricher

/** Records SDK events in the queue that the analytics upload empties. */
class NetworkRegistry(
    private val startTimeMillis: Long,
    private val context: Context,
    private val dao: AnalyticEventDao,
    private val deps: Dependencies,
    private val payloadEnricher: PayloadEnricher,
    storage: KeyValueStorage,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) {
    // One insert at a time, so the queue keeps the order of the calls.
    private val scope = CoroutineScope(dispatcher.limitedParallelism(1) + SupervisorJob())

    fun initializeRequested() = record(SdkEvent("initialize_requested"))

    fun loadRequested() = record(SdkEvent("load_requested"))

    fun claimRequested() = record(SdkEvent("claim_requested"))

    fun showRequested() = record(SdkEvent("show_requested"))

    fun record(event: SdkEvent, mode: ConnectionMode? = null) = recordForAd(event, mode, null, null)

    fun recordForAd(event: SdkEvent, mode: ConnectionMode?, adId: String?, extra: Map<String, Any?>?) {
        // On duplicate keys the later maps win: the fixed keys override extra, and extra overrides
        // the event's own payload. A null adId or mode stays in the map as a null value and is not
        // dropped.
        val payload = event.payload + extra.orEmpty() + mapOf(
            "adId" to adId,
            "connection" to mode?.name,
            "network" to deps.networkStatus.type(),
            "app" to context.packageName,
            "sinceStartMillis" to SystemClock.elapsedRealtime() - startTimeMillis,
        )
        // The generator is fetched here, but the id, session id and stored id are read inside the
        // coroutine, at insert time.
        val ids = deps.generatedIds
        scope.launch {
            logger.d("record ${event.name}")
            dao.insert(StorableAnalyticEvent(ids.next(), event.name, System.currentTimeMillis(), ids.sessionId, deps.storedIds.id(), payloadEnricher.enrich(payload)))
        }
    }

    suspend fun pending(): List<StorableAnalyticEvent> = withContext(dispatcher) { dao.getAll() }

    suspend fun remove(id: String) = withContext(dispatcher) { dao.delete(id) }
}
