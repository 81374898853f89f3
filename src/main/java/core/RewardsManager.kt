/*
 * Every change to a reward updates RewardRegistry at once and queues the write to the session
 * config on a one-at-a-time scope, so unclaimed and current see the change before it is stored.
 * start must run first to load the stored rewards into the registry. Claiming also queues a
 * cleaning of the asset caches, and granting and claiming each send an event through the tracker.
 */
package core

import assets.DefaultAdAssetCacheCleaner
import com.google.gson.Gson
import connectivity.ConnectionMode
import data.SessionConfig
import io.tormera.sdk.TormeraRewards
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.internal.storage.database.StorableReward
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import monitors.NetworkMonitor
import monitors.Subscriptions
import o.NetworkStates.NetworkStateHolder
import registry.RewardRegistry
import support.Logger
import tracking.AdEventTracker

/** Grants and claims rewards, kept in the reward store and, for this session, in [RewardRegistry]. */
internal class RewardsManager(
    val networkMonitor: NetworkMonitor,
    private val sessionConfig: SessionConfig,
    private val cleaner: DefaultAdAssetCacheCleaner,
    private val adEventTracker: AdEventTracker,
    val logger: Logger,
    dispatcher: CoroutineDispatcher,
) {
    /**
     * Set by start from the network monitor's observe call.
     */
    var token: Subscriptions.Token? = null
    // One write at a time, so a reward's saves land in the order of the calls.
    private val scope = CoroutineScope(dispatcher.limitedParallelism(1) + SupervisorJob())
    private val gson = Gson()

    /** Loads the stored rewards; the session's network status follows the monitor. */
    suspend fun start() {
        // Calling start twice reloads the same ids and overwrites their entries, since the
        // registry is keyed by reward id.
        sessionConfig.rewards().forEach { RewardRegistry.instances[it.id] = toReward(it) }
        token = networkMonitor.observe {
            sessionConfig.set(NetworkStateHolder.networkStatusKey, if (it.isAvailable) ConnectionMode.ONLINE else ConnectionMode.OFFLINE)
        }
    }

    fun grant(ad: StorableAdvertising, claimed: Boolean): Reward {
        // A fresh random id and the current time; the ad travels as JSON inside the stored reward.
        val stored = StorableReward(UUID.randomUUID().toString(), claimed, System.currentTimeMillis(), gson.toJson(ad))
        adEventTracker.track(ad, "adReward", mapOf("claimed" to claimed))
        return save(stored)
    }

    fun claim(reward: Reward): Reward {
        adEventTracker.track(reward.payload.ad, "rewardClick")
        return save(StorableReward(reward.id, true, reward.timestamp, gson.toJson(reward.payload.ad))).also {
            // Launched after the save, on the same scope, so it is queued behind the write that
            // marks the reward claimed.
            scope.launch { cleaner.clean() }
        }
    }

    /**
     * Oldest first. For example, unclaimed rewards at times 8 and 3 come back as [3, 8].
     */
    fun unclaimed() = RewardRegistry.instances.values.filter { !it.claimed }.sortedBy { it.timestamp }

    fun current(): TormeraRewards {
        val (claimed, unclaimed) = RewardRegistry.instances.values.sortedBy { it.timestamp }.partition { it.claimed }
        return TormeraRewards(claimed.map { it.id }, unclaimed.map { it.id })
    }

    private fun save(stored: StorableReward): Reward {
        logger.d("reward ${stored.id} claimed = ${stored.claimed}")
        scope.launch { sessionConfig.save(stored) }
        return toReward(stored).also { RewardRegistry.instances[it.id] = it }
    }

    private fun toReward(stored: StorableReward): Reward {
        val ad = gson.fromJson(stored.advertising, StorableAdvertising::class.java)
        // The title falls back to the ad id when the target has no store name.
        val data = Reward.RewardData(ad.target?.appstoreName ?: ad.id, ad.target?.appiconUrl)
        return Reward(stored.id, stored.claimed, stored.timestamp, Reward.Payload(ad, data))
    }
}
