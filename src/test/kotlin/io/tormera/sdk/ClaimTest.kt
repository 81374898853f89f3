/*
 * Robolectric tests of TormeraAds.claimRewards against a test server. They cover the
 * offline-then-online claim through ClaimRewardActivity and three refusals: before initialize,
 * with nothing unclaimed, and during a show. failure() waits for the recorder's first error, then
 * removes and returns its first call and clears the errors, so the next refusal can be awaited.
 */
package io.tormera.sdk

import io.tormera.sdk.TestHost.Recorder
import io.tormera.sdk.TestHost.app
import io.tormera.sdk.TestHost.loadedAd
import io.tormera.sdk.TestHost.waitFor
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClaimTest : ServerTest() {
    private val claim = Recorder()

    private fun failure(): String {
        waitFor("failure") { claim.errors.isNotEmpty() }
        return claim.calls.removeAt(0).also { claim.errors.clear() }
    }

    @Test
    fun theClaimScreenClaimsTheRewardsOfOfflineShows() {
        TestHost.initializeWithAds()
        TestHost.setNetwork(false)
        // Two ads played to the end while offline leave two unclaimed rewards, kept in play order
        // for the final comparison.
        val rewards = List(2) { TestHost.showToTheEnd(host, loadedAd(), Recorder()) }
        TormeraAds.claimRewards(host, claim)
        // Offline the claim fails with NO_CONNECTION, yet both rewards stay claimable, as the
        // later claim shows.
        assertEquals("claimFailed NO_CONNECTION", failure())

        TestHost.setNetwork(true)
        TormeraAds.claimRewards(host, claim)
        val screen = TestHost.openStarted(host, ClaimRewardActivity::class.java)
        TestHost.play(500)
        // After this configuration change, the screen must still show the same four texts, ending
        // with the badge count 2 for the two rewards.
        TestHost.change(screen, TestHost.toggleNightMode)
        TestHost.play(500)
        assertEquals(listOf("Welcome back online!", "Puzzle Quest", "Claim rewards", "2"), TestHost.texts(screen.get()))
        val show = Recorder().also { TormeraAds.show(host, loadedAd(), it) }
        waitFor("show refused") { show.errors.isNotEmpty() }
        // While the claim screen is open, a new show is refused.
        assertEquals(listOf("showFailed CLAIM_REWARDS_SCREEN_SHOWING"), show.calls)

        TestHost.click(screen.get(), "Claim rewards")
        waitFor("both claimed") { claim.calls.count { it.startsWith("claimed") } == 2 }
        // Both rewards are now in the first, claimed list, in the order they were earned, and none
        // remain unclaimed.
        assertEquals(TormeraRewards(rewards, emptyList()), TormeraAds.checkRewards())
        // No close button is clicked; the screen must finish by itself, and once it is destroyed,
        // screenClosed is the last call.
        waitFor("auto close") { screen.get().isFinishing }
        screen.pause().stop().destroy()
        assertEquals("screenClosed", claim.calls.last())
    }

    @Test
    fun claimRewardsFailsBeforeInitializeWithoutRewardsAndDuringAShow() {
        TormeraAds.claimRewards(host, claim)
        // Before initialize the refusal is NOT_INITIALIZED.
        assertEquals("claimFailed NOT_INITIALIZED", failure())
        TestHost.initializeWithAds()
        TormeraAds.claimRewards(host, claim)
        // Initialized with ads but no show yet, so there is nothing to claim.
        assertEquals("claimFailed NO_UNCLAIMED_REWARDS", failure())
        TormeraAds.show(host, loadedAd(), Recorder())
        TormeraAds.claimRewards(host, claim)
        // A show has started, so the claim is refused even before checking for rewards.
        assertEquals("claimFailed AD_SHOWING", failure())
        // The unfinished show earned nothing, so unclaimed is still empty.
        assertTrue(TormeraAds.checkRewards()!!.unclaimed.isEmpty())
    }
}
