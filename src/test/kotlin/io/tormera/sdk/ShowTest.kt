/*
 * Robolectric tests of TormeraAds.show through AdActivity. They cover full plays online and
 * offline, configuration changes mid-video, the skip delay, the start timeout, and refusals before
 * initialize and during a show. Each test records the listener's calls in show and checks their
 * order, driving playback time with play.
 */
package io.tormera.sdk

import io.tormera.sdk.TestHost.Recorder
import io.tormera.sdk.TestHost.app
import io.tormera.sdk.TestHost.click
import io.tormera.sdk.TestHost.loadedAd
import io.tormera.sdk.TestHost.play
import io.tormera.sdk.TestHost.waitFor
import io.tormera.sdk.open.ads.AdActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ShowTest : ServerTest() {
    private val show = Recorder()

    @Test
    fun onlineTheShowReportsPlaybackAndCompletesWithAClaimedReward() {
        TestHost.initializeWithAds()
        val reward = TestHost.showToTheEnd(host, loadedAd(), show)
        // The first six calls are the impression, then the five playback steps in video order.
        assertEquals(listOf("impression", "playback start", "playback firstQuartile", "playback midpoint", "playback thirdQuartile", "playback end"), show.calls.take(6))
        // The claim comes just before the final call, which the next test checks to be completed.
        assertEquals("claimed $reward", show.calls[show.calls.size - 2])
        assertEquals(TormeraRewards(listOf(reward), emptyList()), TormeraAds.checkRewards())
        // All of these ad event types must be queued for the api tracker, which accepts every
        // type. Because the check compares sets, rows of other trackers and repeats are ignored.
        val queued = setOf("impression", "videoStart", "video1stQuartile", "videoMidpoint", "video3rdQuartile", "videoEnd", "adReward", "rewardImpression")
        val analytics = TormeraAds.provideRepositories(app).analytics()
        // Polled because AdTracker inserts its queue rows from its own coroutine, after the show's
        // calls have been made.
        waitFor("ad events queued for the trackers") { runBlocking { analytics.pending() }.filter { it.tracker == "api" }.map { it.eventType }.toSet() == queued }
    }

    @Test
    fun aShowTurnedOrRecreatedByAConfigurationChangePlaysOnAndCompletes() {
        TestHost.initializeWithAds()
        // A recreated screen's player starts the video again; the sleep passes the settings' 5 s timeout, which runs on the wall clock.
        val midVideo = { screen: ActivityController<AdActivity> ->
            TestHost.change(screen, TestHost.rotate)
            TestHost.change(screen, TestHost.toggleNightMode)
            Thread.sleep(5500)
            play(3000)
        }
        // atTheEnd toggles night mode once more, and the last three calls must still run end,
        // claimed, completed.
        val reward = TestHost.showToTheEnd(host, loadedAd(), show, midVideo, atTheEnd = { TestHost.change(it, TestHost.toggleNightMode) })
        assertEquals(listOf("playback end", "claimed $reward", "completed $reward"), show.calls.takeLast(3))
    }

    @Test
    fun offlineTheRewardIsKeptUnclaimed() {
        TestHost.initializeWithAds()
        val ad = loadedAd()
        // The ad is loaded first and the network goes off only afterwards, so the show itself can
        // play.
        TestHost.setNetwork(false)
        // The network returns only in atTheEnd, and the reward must still stay unclaimed.
        val reward = TestHost.showToTheEnd(host, ad, show, atTheEnd = { TestHost.setNetwork(true) })
        assertEquals("completed $reward", show.calls.last())
        assertTrue(show.calls.none { it.startsWith("claimed") })
        // The reward sits in the second, unclaimed list of TormeraRewards.
        assertEquals(TormeraRewards(emptyList(), listOf(reward)), TormeraAds.checkRewards())
    }

    @Test
    fun skipAppearsAfterTheSkipDelay() {
        TestHost.initializeWithAds()
        TormeraAds.show(host, loadedAd(), show)
        val screen = TestHost.openStarted(host, AdActivity::class.java)
        play(1000)
        // After 1 s of playback there is no Skip yet.
        assertTrue("Skip" !in TestHost.texts(screen.get()))
        play(2500)
        // By 3.5 s (1000 + 2500 ms) Skip must be there to click, so the skip delay falls between
        // those two times.
        click(screen.get(), "Skip")
        screen.pause().stop().destroy()
        waitFor("skipped") { show.has("skipped") }
        // A skipped show never reports completed.
        assertTrue(show.calls.none { it.startsWith("completed") })
    }

    @Test
    fun aVideoThatDoesNotStartWithinTheTimeoutFailsTheShow() {
        TestHost.initializeWithAds()
        TormeraAds.show(host, loadedAd(), show)
        // Video preparation is held for 60 s, far past the 5 s start timeout, so the screen must
        // finish on its own.
        val screen = TestHost.openStarted(host, AdActivity::class.java, preparationMillis = 60_000)
        waitFor("the settings' 5 s timeout") { screen.get().isFinishing }
        screen.pause().stop().destroy()
        // The failure is the only call; no impression or playback was reported.
        assertEquals(listOf("showFailed ERROR_WHILE_SHOWING"), show.calls)
    }

    @Test
    fun showFailsBeforeInitializeAndDuringAShow() {
        val early = Recorder()
        // Shown before initialize, with an ad built directly from the test constant.
        TormeraAds.show(host, TormeraAd(TormeraAdsTest.AD), early)
        waitFor("failure") { early.errors.isNotEmpty() }
        TestHost.initializeWithAds()
        val ad = loadedAd()
        TormeraAds.show(host, ad, show)
        // The same ad is shown a second time while the first show is still running.
        val second = Recorder().also { TormeraAds.show(host, ad, it) }
        waitFor("failure") { second.errors.isNotEmpty() }
        assertEquals(listOf("showFailed NOT_INITIALIZED"), early.calls)
        assertEquals(listOf("showFailed ALREADY_SHOWING"), second.calls)
    }
}
