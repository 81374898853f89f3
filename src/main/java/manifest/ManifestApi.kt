/*
 * Fetches the manifest with the API key header and parses the JSON into ads and settings with
 * Gson; HTTP failures propagate as IOException.
 */
package manifest

import com.google.gson.Gson
import com.google.gson.JsonObject
import core.RepositoryRegistry
import http.HttpClient
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import provider.NetworkConfigHolder
import support.Logger

/** Fetches the manifest: the ads to keep on the device and the remote settings. */
class ManifestApi(private val apiKey: String, repositories: RepositoryRegistry, private val httpClient: HttpClient, private val logger: Logger) {
    class Manifest(val ads: List<StorableAdvertising>?, val settings: JsonObject?)

    suspend fun fetch(): Manifest {
        val body = httpClient.get(NetworkConfigHolder.serverUrl + "/manifest", mapOf("X-Api-Key" to apiKey))
        /**
         * String(body) decodes the bytes as UTF-8, and Gson leaves ads or settings null when the
         * JSON lacks them.
         */
        return Gson().fromJson(String(body), Manifest::class.java).also { logger.d("manifest with ${it.ads?.size} ads") }
    }
}
