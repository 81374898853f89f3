/*
 * A Synchronizer whose pass is one ManifestLoader.load, so the manifest is fetched on each monitor
 * beat that finds no pass running.
 */
package sync

import kotlinx.coroutines.CoroutineDispatcher
import monitors.BreathMonitor
import support.Logger

internal class ManifestSynchronizer(private val loader: ManifestLoader, breathMonitor: BreathMonitor, logger: Logger, dispatcher: CoroutineDispatcher) :
    Synchronizer(breathMonitor, logger, dispatcher) {
    override suspend fun sync() = loader.load()
}
