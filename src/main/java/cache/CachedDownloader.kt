/*
 * Downloads a URL into the file cache once; later calls return the cached file.
 */
package cache

import http.HttpClient
import java.io.File
import support.Logger

class CachedDownloader(private val httpClient: HttpClient, private val cache: FileCache, private val logger: Logger) {
    suspend fun download(url: String): File {
        val file = cache.file(url)
        if (file.exists()) return file
        // Writing to a .part file and renaming afterwards means a failed download leaves nothing
        // that the exists check would accept.
        val part = File(file.path + ".part")
        part.writeBytes(httpClient.get(url))
        part.renameTo(file)
        logger.d("downloaded $url")
        return file
    }
}
