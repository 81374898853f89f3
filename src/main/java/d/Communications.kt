package d

import core.RepositoryRegistry
import core.Reward
import core.RewardsManager
import images.HttpImageLoader
import io.tormera.sdk.ClaimRewardsListener
import io.tormera.sdk.ShowListener
import io.tormera.sdk.TormeraAd
import monitors.NetworkMonitor
import provider.ConfigProvider
import tracking.AdEventTracker

/** What the ad screen needs from the SDK, handed over by id. */
internal class AdCommunication(
    val id: String,
    val ad: TormeraAd,
    val tracker: AdEventTracker,
    val listener: ShowListener,
    val networkMonitor: NetworkMonitor,
    val reporter: RewardsManager,
    val remoteConfig: ConfigProvider,
)

/** What the claim screen needs from the SDK, handed over by id. */
internal class ClaimCommunication(
    val id: String,
    val rewards: List<Reward>,
    val reporter: RewardsManager,
    val settingsProvider: ConfigProvider,
    val imageLoader: HttpImageLoader,
    val networkMonitor: NetworkMonitor,
    val repositories: RepositoryRegistry,
    val listener: ClaimRewardsListener,
    val onClosed: () -> Unit,
)
