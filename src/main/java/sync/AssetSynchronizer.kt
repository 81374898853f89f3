/*
 * A Synchronizer pass that runs each live ad lacking its files through AssetLoader and saves the
 * copies it returns.
 */
package sync

import assets.AssetLoader
import data.AdsRepository
import kotlinx.coroutines.CoroutineDispatcher
import monitors.BreathMonitor
import support.Logger

/** Downloads again the files of current ads that are still missing. */
internal class AssetSynchronizer(
    breathMonitor: BreathMonitor,
    private val ads: AdsRepository,
    private val assetLoader: AssetLoader,
    logger: Logger,
    dispatcher: CoroutineDispatcher,
) : Synchronizer(breathMonitor, logger, dispatcher) {
    override suspend fun sync() {
        // isMissing != false keeps ads with no asset at all (null) as well as those whose asset is
        // marked missing; outdated ads are skipped.
        val missing = ads.all().filter { !it.isOutdated && it.asset?.isMissing != false }
        if (missing.isNotEmpty()) ads.save(missing.map { assetLoader.load(it) })
    }
}
