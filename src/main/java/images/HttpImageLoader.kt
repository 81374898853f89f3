/*
 * Downloads images into the file cache through a cached downloader, and later decodes cached files
 * into Compose bitmaps.
 */
package images

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import cache.CachedDownloader
import http.HttpClient
import java.io.File
import support.Logger

class HttpImageLoader(httpClient: HttpClient, private val cache: FileImageCache, logger: Logger) {
    private val downloader = CachedDownloader(httpClient, cache, logger)

    class Image(val result: Result<ImageBitmap>)

    suspend fun fetch(url: String): File = downloader.download(url)

    /** Decodes the image of [url] from the cache, where the ad's assets put it. */
    fun load(url: String) = Image(runCatching {
        // decodeFile returns null for a missing or undecodable file, and that null becomes a
        // failed Result rather than a throw.
        BitmapFactory.decodeFile(cache.file(url).path)?.asImageBitmap() ?: error("no cached image for $url")
    })
}
