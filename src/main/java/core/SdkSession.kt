/*
 * Holds every component of one initialized SDK as lateinit fields, which must all be assigned
 * before start; reading one that is not yet set throws. start runs the components' starts one
 * after another in a fixed order. The remaining methods pass straight through to the controller
 * and the rewards manager.
 */
package core

import android.app.Activity
import assets.DefaultAdAssetCacheCleaner
import cache.FileCache
import files.FileSystem
import images.FileImageCache
import images.HttpImageLoader
import io.tormera.sdk.ShowListener
import io.tormera.sdk.TormeraAd
import io.tormera.sdk.internal.monitor.AppStateMonitor
import monitors.BreathMonitor
import monitors.NetworkMonitor
import provider.ConfigProvider
import store.StorageManager
import support.Logger
import sync.AnalyticsSynchronizer
import sync.CompositeSynchronizer
import sync.ManifestSynchronizer
import trackers.AdTracker

/** One initialized SDK: its components, started together and stopped by cleanup. */
internal class SdkSession(val networkMonitor: NetworkMonitor, val repositories: RepositoryRegistry, val logger: Logger) {
    lateinit var fileSystem: FileSystem
    lateinit var storageManager: StorageManager
    lateinit var imageCache: FileImageCache
    lateinit var imageLoader: HttpImageLoader
    lateinit var cache: FileCache
    lateinit var adAssetCacheCleaner: DefaultAdAssetCacheCleaner
    lateinit var appStateMonitor: AppStateMonitor
    lateinit var breathMonitor: BreathMonitor
    lateinit var configProvider: ConfigProvider
    lateinit var adTrackers: List<AdTracker>
    lateinit var manifestSynchronizer: ManifestSynchronizer
    lateinit var synchronizer: CompositeSynchronizer
    lateinit var rewardsManager: RewardsManager
    lateinit var controller: AdController
    lateinit var analyticsSynchronizer: AnalyticsSynchronizer

    suspend fun start() {
        // Rewards start first, so RewardRegistry already holds the stored rewards when the
        // synchronizers and monitors begin.
        rewardsManager.start()
        appStateMonitor.startMonitoring()
        synchronizer.start()
        analyticsSynchronizer.start()
        breathMonitor.start()
    }

    /**
     * Suspends while the controller searches the stored ads; returns null when no ad is current
     * with its video on disk.
     */
    suspend fun loadAd(): TormeraAd? = controller.loadAd()

    fun currentRewards() = rewardsManager.current()

    fun show(activity: Activity, ad: TormeraAd, listener: ShowListener) = controller.show(activity, ad, listener)
}
