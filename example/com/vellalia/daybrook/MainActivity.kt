/*
 * Each step of the host's flow starts from the callback of the step before. onCreate initializes,
 * onInitialized asks for a rewarded ad, onLoaded shows it, and onShowCompleted checks the rewards
 * and opens the claim screen when some are unclaimed. The activity is itself every listener it
 * hands to the SDK, and every callback writes one line with a fixed prefix to standard output.
 */
package com.vellalia.daybrook

import android.os.Bundle
import androidx.activity.ComponentActivity
import io.tormera.sdk.ClaimRewardError
import io.tormera.sdk.ClaimRewardsListener
import io.tormera.sdk.InitError
import io.tormera.sdk.InitializationListener
import io.tormera.sdk.LoadError
import io.tormera.sdk.LoadListener
import io.tormera.sdk.PlaybackEvent
import io.tormera.sdk.ShowError
import io.tormera.sdk.ShowListener
import io.tormera.sdk.TormeraAd
import io.tormera.sdk.TormeraAds
import io.tormera.sdk.TormeraReward

/** The example host app: initializes the SDK, loads and shows a rewarded ad, checks and claims the rewards. */
class MainActivity : ComponentActivity(), InitializationListener, LoadListener, ShowListener, ClaimRewardsListener {
    /**
     * Counts failed loads across retries; it is never reset, so the limit holds for the activity's
     * whole life.
     */
    private var loadAttempts = 0

    private fun log(line: String) = println("daybrook: $line")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TormeraAds.initialize(this, "daybrook-key-016", this)
    }

    override fun onInitialized() {
        log("onInitialized")
        TormeraAds.loadRewarded(this, this)
    }

    override fun onInitializationFailed(error: InitError) = log("onInitializationFailed ${error.type}: ${error.type.description(this)}")

    override fun onLoaded(ad: TormeraAd) {
        log("onLoaded ${ad.objectId}")
        // Showing starts an activity, so it is posted to the UI thread in case the load callback
        // arrives on another one.
        runOnUiThread { TormeraAds.show(this, ad, this) }
    }

    /** The ads may still be on their way right after initialize, so the host tries again a few times. */
    override fun onLoadFailed(error: LoadError) {
        log("onLoadFailed ${error.type}: ${error.type.description(this)}")
        // The count is raised before the test, so failures one and two each schedule another load
        // a second later and the third stops; at most three loads are made.
        if (++loadAttempts < 3) window.decorView.postDelayed({ TormeraAds.loadRewarded(this, this) }, 1000)
    }

    override fun onShowImpression(impressionId: String) = log("onShowImpression $impressionId")

    override fun onShowPlaybackEvent(event: PlaybackEvent) = log("onShowPlaybackEvent ${event.raw()}")

    override fun onUserClaimedReward(reward: TormeraReward) = log("onUserClaimedReward ${reward.id}")

    override fun onShowSkipped() = log("onShowSkipped")

    override fun onShowFailed(error: ShowError) = log("onShowFailed ${error.type}")

    override fun onShowCompleted(reward: TormeraReward) {
        log("onShowCompleted ${reward.id}")
        val rewards = TormeraAds.checkRewards()
        log("checkRewards $rewards")
        // checkRewards may return null; the safe calls treat null like an empty list, and then no
        // claim screen is opened.
        if (rewards?.unclaimed?.isNotEmpty() == true) TormeraAds.claimRewards(this, this)
    }

    override fun onStoreClick() = log("onStoreClick")

    override fun onRewardScreenFailed(error: ClaimRewardError) = log("onRewardScreenFailed ${error.type}")

    override fun onRewardScreenShown() = log("onRewardScreenShown")

    override fun onRewardScreenClosed() = log("onRewardScreenClosed")
}
