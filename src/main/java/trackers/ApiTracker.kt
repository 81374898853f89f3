/*
 * An AdTracker that accepts every event type and picks its endpoint per event from the stored ad's
 * tracker object.
 */
package trackers

import com.google.gson.Gson
import common.KeyValueStorage
import core.RepositoryRegistry
import http.HttpClient
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import kotlinx.coroutines.CoroutineDispatcher
import support.Logger

/** Calls the ad's own tracker URL for an event where the manifest gives one, else the server's. */
class ApiTracker(
    private val apiKey: String,
    httpClient: HttpClient,
    repositories: RepositoryRegistry,
    storage: KeyValueStorage,
    logger: Logger,
    dispatcher: CoroutineDispatcher,
) : AdTracker("api", httpClient, repositories, logger, dispatcher) {
    override fun accepts(eventType: String) = true

    override suspend fun send(event: StorableAdvertisingEvent) {
        val tracker = repositories.ads().all().find { it.id == event.adId }?.tracker
        // Serialises the tracker to a JSON object and reads the member named by the event type as
        // a string. A missing ad, tracker or member yields null. For example, an impression event
        // reads the tracker's impression entry.
        val url = tracker?.let { Gson().toJsonTree(it).asJsonObject.get(event.eventType)?.asString }
        // The fallback POST goes to /track on the configured server with the X-Api-Key header.
        if (url != null) httpClient.get(url) else post("/track", event, mapOf("X-Api-Key" to apiKey))
    }
}
