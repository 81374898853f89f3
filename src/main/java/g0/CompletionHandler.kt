package g0

import android.app.Activity
import core.Reward
import core.RewardsManager
import io.tormera.sdk.ShowListener
import io.tormera.sdk.TormeraAd
import kotlinx.coroutines.CoroutineDispatcher
import monitors.NetworkMonitor
import provider.ConfigProvider
import support.Logger
import tracking.AdEventTracker

/** Grants the reward of a completed ad: claimed at once online, kept unclaimed offline. */
internal class CompletionHandler(
    val logger: Logger,
    private val tracker: AdEventTracker,
    val listener: ShowListener,
    private val networkMonitor: NetworkMonitor,
    private val reporter: RewardsManager,
    val remoteConfig: ConfigProvider,
    private val ad: TormeraAd,
    val mainDispatcher: CoroutineDispatcher,
    val ioDispatcher: CoroutineDispatcher,
) {
    /** Set once the ad reached its end card. */
    var handled = false
    var reward: Reward? = null

    fun isConnected() = networkMonitor.networkState().isAvailable

    fun claimReward(activity: Activity) {
        if (reward != null) return
        logger.debug("claimReward on ${activity.localClassName}")
        reward = reporter.grant(ad.content, claimed = true)
    }

    /** Grants the reward unclaimed, for the claim screen. */
    fun grantUnclaimed(): Reward = reporter.grant(ad.content, claimed = false).also { reward = it }

    fun release() {
        tracker.track(ad.content, "rewardImpression")
    }
}
