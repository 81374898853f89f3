/*
 * Builds the set of file paths still in use and hands it to both caches, which delete everything
 * else.
 */
package assets

import cache.FileCache
import data.AdsRepository
import data.SessionConfig
import images.FileImageCache
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import com.google.gson.Gson
import support.Logger

/** Deletes the cached files that no current ad and no unclaimed reward needs. */
class DefaultAdAssetCacheCleaner(
    private val fileCache: FileCache,
    private val imageCache: FileImageCache,
    private val ads: AdsRepository,
    private val sessionConfig: SessionConfig,
    private val logger: Logger,
) {
    suspend fun clean() {
        // Ads of unclaimed rewards are decoded from the JSON stored with each reward, so their
        // media is kept even once the ad is out of date.
        val rewarded = sessionConfig.rewards().filter { !it.claimed }.map { Gson().fromJson(it.advertising, StorableAdvertising::class.java) }
        val keep = (ads.all().filter { !it.isOutdated } + rewarded).flatMap { listOfNotNull(it.asset?.contentPath, it.asset?.assetPath) }.toSet()
        logger.d("keep $keep")
        // Matching is by exact path string, so stored paths must be in the same form as the
        // caches' file paths.
        fileCache.retain(keep)
        imageCache.retain(keep)
    }
}
