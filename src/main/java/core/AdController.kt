/*
 * Ties the stores to the screens. loadAd picks a stored ad and registers it. show and
 * ClaimFlow.show each wrap what a screen needs in a communication under a fresh random id, then
 * start the screen through CommunicationRegistry. The claim flow refuses to open when no reward is
 * unclaimed or the network is down, and reports this by throwing ClaimRewardError.
 */
package core

import android.app.Activity
import d.AdCommunication
import d.ClaimCommunication
import d.CommunicationRegistry
import images.HttpImageLoader
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ShowListener
import io.tormera.sdk.TormeraAd
import io.tormera.sdk.ClaimRewardsListener
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import monitors.NetworkMonitor
import provider.ConfigProvider
import registry.AdRegistry
import tracking.AdEventTracker

/** Picks a stored ad to load and opens the ad and claim screens. */
internal class AdController(
    private val networkMonitor: NetworkMonitor,
    private val rewardsManager: RewardsManager,
    private val repositories: RepositoryRegistry,
    private val configProvider: ConfigProvider,
    imageLoader: HttpImageLoader,
    private val adEventTracker: AdEventTracker,
) {
    /**
     * Built from the same monitor, rewards manager, repositories and config as the controller, so
     * both screens work on shared state.
     */
    val claimFlow = ClaimFlow(networkMonitor, rewardsManager, repositories, configProvider, imageLoader)

    /** A current ad whose video is on the device, or null. */
    suspend fun loadAd(): TormeraAd? {
        // The first ad in the repository's order that is current and whose video file exists wins;
        // an ad whose download failed or whose file was deleted is passed over.
        val ad = repositories.ads().all().firstOrNull { ad ->
            !ad.isOutdated && ad.asset?.contentPath?.let { File(it).exists() } == true
        } ?: return null
        return TormeraAd(ad).also { AdRegistry.instances[it.objectId] = it }
    }

    fun show(activity: Activity, ad: TormeraAd, listener: ShowListener) {
        val id = UUID.randomUUID().toString()
        val communication = AdCommunication(id, ad, adEventTracker, listener, networkMonitor, rewardsManager, configProvider)
        CommunicationRegistry.start(activity, AdActivity::class.java, id, communication)
    }

    class ClaimFlow(
        val networkMonitor: NetworkMonitor,
        private val rewardsManager: RewardsManager,
        private val repositories: RepositoryRegistry,
        private val configProvider: ConfigProvider,
        private val imageLoader: HttpImageLoader,
    ) {
        suspend fun show(activity: Activity, listener: ClaimRewardsListener, onClosed: () -> Unit) {
            val rewards = rewardsManager.unclaimed()
            // The empty check comes first, so with no rewards and no network the error is
            // NO_UNCLAIMED_REWARDS.
            if (rewards.isEmpty()) throw ClaimRewardError(ClaimRewardError.Type.NO_UNCLAIMED_REWARDS)
            if (!networkMonitor.networkState().isAvailable) throw ClaimRewardError(ClaimRewardError.Type.NO_CONNECTION)
            val id = UUID.randomUUID().toString()
            val communication = ClaimCommunication(id, rewards, rewardsManager, configProvider, imageLoader, networkMonitor, repositories, listener, onClosed)
            // The activity is started on the main dispatcher; onRewardScreenShown fires right
            // after the start request, before the screen is actually drawn.
            withContext(Dispatchers.Main) {
                CommunicationRegistry.start(activity, ClaimRewardActivity::class.java, id, communication)
                listener.onRewardScreenShown()
            }
        }
    }
}
