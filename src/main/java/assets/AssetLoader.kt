/*
 * Fetches an ad's media on the given dispatcher and returns a copy of the ad whose asset records
 * the local paths and whether anything is missing.
 */
package assets

import cache.CachedDownloader
import images.HttpImageLoader
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import support.Logger

/** Downloads an ad's video and icon and records their paths in its asset. */
class AssetLoader(
    private val downloader: CachedDownloader,
    private val imageLoader: HttpImageLoader,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) {
    suspend fun load(ad: StorableAdvertising): StorableAdvertising = withContext(dispatcher) {
        // The best quality offered wins: high, else mid, else low.
        val videoUrl = ad.source?.run { high ?: mid ?: low }
        val iconUrl = ad.target?.appiconUrl
        val video = videoUrl?.let { runCatching { downloader.download(it).path }.onFailure { e -> logger.d("video of ${ad.id}: $e") }.getOrNull() }
        val icon = iconUrl?.let { runCatching { imageLoader.fetch(it).path }.onFailure { e -> logger.d("icon of ${ad.id}: $e") }.getOrNull() }
        // A failed fetch becomes a null path. For example, a fetched video with no icon URL gives
        // missing = false, while a fetched video whose icon fetch failed gives true.
        val missing = video == null || (iconUrl != null && icon == null)
        ad.copy(asset = StorableAdvertising.Asset(missing, video, icon))
    }
}
