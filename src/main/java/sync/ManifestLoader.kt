/*
 * One pass over the fetched manifest: store its settings, merge its ads with the stored ones,
 * save, fetch files that are still missing, then run the cache cleaner.
 */
package sync

import android.content.Context
import assets.AssetLoader
import assets.DefaultAdAssetCacheCleaner
import common.KeyValueStorage
import core.RepositoryRegistry
import manifest.ManifestApi
import support.Logger
import tracking.AdEventTracker

/** Stores the manifest's ads and settings, marks outdated the ads it no longer serves, and fetches new ads' files. */
internal class ManifestLoader(
    private val context: Context,
    private val manifestApi: ManifestApi,
    private val repositories: RepositoryRegistry,
    private val storage: KeyValueStorage,
    private val cleaner: DefaultAdAssetCacheCleaner,
    adEventTracker: AdEventTracker,
    private val assetLoader: AssetLoader,
    private val logger: Logger,
) {
    suspend fun load() {
        val manifest = manifestApi.fetch()
        // Stored settings are overwritten only when the manifest carries settings; otherwise the
        // previous ones stay.
        manifest.settings?.let { storage.putString(KeyValueStorage.SETTINGS, it.toString()) }
        val ads = repositories.ads()
        val stored = ads.all().associateBy { it.id }
        // A served ad keeps the asset stored under its id, so a file already on disk is not
        // downloaded again by the load below.
        val served = manifest.ads.orEmpty().map { ad -> ad.copy(isOutdated = false, asset = stored[ad.id]?.asset) }
        // Only ads that are not yet outdated and that the manifest no longer lists get flagged.
        // For example, stored ad-1 and ad-2 with a manifest serving only ad-2 gives outdated =
        // [ad-1].
        val outdated = stored.values.filter { !it.isOutdated && served.none { ad -> ad.id == it.id } }.map { it.copy(isOutdated = true) }
        logger.d("${context.packageName}: ${served.size} served, ${outdated.size} outdated")
        // Saved before any download, so the outdated flags stand even if a load below throws.
        ads.save(served + outdated)
        ads.save(served.filter { it.asset?.isMissing != false }.map { assetLoader.load(it) })
        cleaner.clean()
    }
}
