/*
 * Stand-in for the ad server, which is an ad service and not rebuilt here. On loopback, through OkHttp's
 * MockWebServer, it serves the manifest read from a JSON file ("{server}" in it becomes this server's address),
 * the asset files under the folder beside that file, and accepts every other call (tracking, analytics, the
 * ads' own tracker URLs), keeping what it received.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.util.Collections
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class AdServer(@Volatile var manifest: File) : Dispatcher() {
    private val server = MockWebServer().also { it.dispatcher = this }

    /** Each call other than the manifest and assets, as "METHOD /path body". */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    fun start(port: Int) = server.start(InetAddress.getByName("127.0.0.1"), port)

    /** The socket closes at once; under Robolectric's clock MockWebServer then gives up waiting for its idle queues, which is harmless. */
    override fun shutdown() {
        runCatching { server.shutdown() }
    }

    fun receivedOn(path: String) = synchronized(received) { received.filter { it.split(' ')[1] == path } }

    /** Each response closes its connection, so that shutdown finds no client still connected. */
    override fun dispatch(request: RecordedRequest): MockResponse = respond(request).setHeader("Connection", "close")

    private fun respond(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path == "/manifest") {
            if (request.getHeader("X-Api-Key").isNullOrEmpty()) return MockResponse().setResponseCode(401)
            return MockResponse().setBody(manifest.readText().replace("{server}", server.url("").toString().trimEnd('/')))
        }
        if (path.startsWith("/assets/")) {
            val file = File(manifest.parentFile, path.removePrefix("/"))
            return if (file.isFile) MockResponse().setBody(Buffer().write(file.readBytes())) else MockResponse().setResponseCode(404)
        }
        received += "${request.method} $path ${request.body.readUtf8()}"
        return MockResponse()
    }
}
