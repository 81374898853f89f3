/*
 * Runs OkHttp GET calls and JSON POST calls on the IO dispatcher, adding the given headers, and
 * returns the whole body as bytes; any status outside 200 to 299 becomes an IOException.
 */
package http

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import monitors.NetworkMonitor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import support.Logger

class HttpClient(private val monitor: NetworkMonitor, private val logger: Logger, private val client: OkHttpClient) {
    /** The body of a successful GET; throws IOException otherwise. */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): ByteArray =
        call(Request.Builder().url(url), headers)

    suspend fun post(url: String, json: String, headers: Map<String, String> = emptyMap()): ByteArray =
        call(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())), headers)

    private suspend fun call(builder: Request.Builder, headers: Map<String, String>) = withContext(Dispatchers.IO) {
        // header replaces any earlier value of the same name.
        headers.forEach { (name, value) -> builder.header(name, value) }
        val request = builder.build()
        // The online flag is only logged; the call is made whatever its value.
        logger.d("${request.method} ${request.url} (online = ${monitor.networkState().isAvailable})")
        // use closes the response both on return and on the throw.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("${request.url}: HTTP ${response.code}")
            response.body!!.bytes()
        }
    }
}
