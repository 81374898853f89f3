/*
 * Sends a batch of stored analytic events as one JSON array in a single POST, on the given
 * dispatcher.
 */
package analytics

import com.google.gson.Gson
import common.KeyValueStorage
import core.RepositoryRegistry
import http.HttpClient
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import provider.NetworkConfigHolder
import support.Logger

/** Posts SDK events to the server's analytics endpoint; throws when they were not accepted. */
class AnalyticsUploader(
    private val apiKey: String,
    private val httpClient: HttpClient,
    repositories: RepositoryRegistry,
    private val storage: KeyValueStorage,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) {
    suspend fun upload(events: List<StorableAnalyticEvent>) = withContext(dispatcher) {
        logger.d("upload ${events.size} events")
        // The install id is read at each upload; when none is stored the header goes out empty.
        val headers = mapOf("X-Api-Key" to apiKey, "X-Install-Id" to storage.getString(KeyValueStorage.INSTALL_ID).orEmpty())
        // The endpoint is built from NetworkConfigHolder.serverUrl at each call, so a changed
        // value applies to the next batch.
        httpClient.post(NetworkConfigHolder.serverUrl + "/analytics", Gson().toJson(events), headers)
    }
}
