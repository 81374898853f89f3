package trackers

import com.google.gson.Gson
import core.RepositoryRegistry
import http.HttpClient
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import provider.NetworkConfigHolder
import support.Logger

/** Queues the ad events it [accepts] under its [name], and later sends each queued one. */
abstract class AdTracker(
    val name: String,
    protected val httpClient: HttpClient,
    protected val repositories: RepositoryRegistry,
    protected val logger: Logger,
    dispatcher: CoroutineDispatcher,
) {
    // One insert at a time, so the queue keeps the order of the events.
    private val scope = CoroutineScope(dispatcher.limitedParallelism(1) + SupervisorJob())

    protected abstract fun accepts(eventType: String): Boolean

    /** Throws when the event was not delivered. */
    abstract suspend fun send(event: StorableAdvertisingEvent)

    fun queue(ad: StorableAdvertising, eventType: String, payload: Map<String, Any?>) {
        if (!accepts(eventType)) return
        scope.launch { repositories.analytics().queue(ad.id, eventType, name, payload) }
    }

    protected suspend fun post(path: String, event: StorableAdvertisingEvent, headers: Map<String, String>) {
        logger.d("send ${event.eventType} of ${event.adId} to $path")
        httpClient.post(NetworkConfigHolder.serverUrl + path, Gson().toJson(event), headers)
    }
}
