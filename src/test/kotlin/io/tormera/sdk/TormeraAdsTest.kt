/*
 * Tests the public entry points of TormeraAds under Robolectric: the API key rules, loading before
 * and after initialization, reward listing, network observation, app lifecycle events, screens
 * opened without their communication extra, cleanup and the stores' round trips. Before each test,
 * newProcess clears the SDK's static fields and marks the network up, so every test starts as a
 * fresh process would. Most calls answer asynchronously, so tests drive the main looper through
 * waitFor until a Recorder has logged the expected callbacks, then compare its ordered call
 * strings.
 */
package io.tormera.sdk

import io.tormera.sdk.TestHost.Recorder
import io.tormera.sdk.TestHost.app
import io.tormera.sdk.TestHost.waitFor
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.internal.storage.database.StorableReward
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.startup.InitializationProvider
import data.SdkEvent
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TormeraAdsTest {
    @Before
    fun newProcess() = TestHost.newProcess()

    @Test
    fun initializeAcceptsOnlyA16CharacterKeyWithoutWhitespace() {
        val recorder = TestHost.initialize()
        // A second initialize with the same valid key, on a session that is already up, must still
        // report onInitialized, so the recorder ends with two entries.
        TormeraAds.initialize(app, TestHost.KEY, recorder)
        waitFor("second onInitialized") { recorder.calls.count { it == "initialized" } == 2 }

        // Starts from a fresh process before trying bad keys. The first key is 15 characters; the
        // second is 16 but holds a space. Each must fail with INVALID_API_KEY.
        TestHost.newProcess()
        val rejected = Recorder()
        TormeraAds.initialize(app, "0123456789abcde", rejected)
        TormeraAds.initialize(app, "0123456789 abcde", rejected)
        waitFor("both failures") { rejected.errors.size == 2 }
        assertEquals(listOf("initFailed INVALID_API_KEY", "initFailed INVALID_API_KEY"), rejected.calls)
        assertEquals("The API key is invalid.", (rejected.errors[0] as InitError).type.description(app))
    }

    @Test
    fun loadRewardedNeedsInitializeAndAStoredAd() {
        val before = Recorder()
        TormeraAds.loadRewarded(app, before)
        waitFor("load failure") { before.errors.isNotEmpty() }
        assertEquals(listOf("loadFailed NOT_INITIALIZED"), before.calls)

        // Nothing has been stored in this process, so a load after initialize fails with
        // NO_AVAILABLE_AD rather than NOT_INITIALIZED.
        val after = TestHost.initialize()
        TormeraAds.loadRewarded(app, after)
        waitFor("load failure") { after.errors.isNotEmpty() }
        assertEquals("loadFailed NO_AVAILABLE_AD", after.calls.last())
    }

    @Test
    fun checkRewardsListsTheStoredRewards() {
        // checkRewards gives null before initialize. The two rewards are written straight to the
        // store; after initialize, r1 (flag true) lands in the first list and r2 (flag false) in
        // the second.
        assertNull(TormeraAds.checkRewards())
        val store = TormeraAds.provideRepositories(app).sessionConfigs()
        runBlocking {
            store.save(StorableReward("r1", true, 1, AD_JSON))
            store.save(StorableReward("r2", false, 2, AD_JSON))
        }
        TestHost.initialize()
        assertEquals(TormeraRewards(listOf("r1"), listOf("r2")), TormeraAds.checkRewards())
    }

    @Test
    fun networkObserverHearsTheCurrentStateAndEachChange() {
        val recorder = Recorder()
        TormeraAds.registerNetworkObserver(app, recorder)
        // The observer is registered before initialize, yet it must still hear the current state
        // once and then one call per change.
        TestHost.initialize(recorder)
        waitFor("initial state") { recorder.has("network true") }
        TestHost.setNetwork(false)
        waitFor("offline") { recorder.has("network false") }
        TestHost.setNetwork(true)
        waitFor("online again") { recorder.calls.count { it == "network true" } == 2 }
    }

    @Test
    fun theNetworkStaysUpWhileAnyNetworkIsAndChangesArriveInOrder() {
        // Networks 1 and 2 come up, then network 1 is lost. Network 2 stays up, so an observer
        // registered at once hears only "network true", with no wait. Twenty loss-and-return
        // cycles on network 2 must then give 41 calls in exact order.
        TestHost.initialize()
        TestHost.setNetwork(true)
        TestHost.setNetwork(true, netId = 2)
        TestHost.setNetwork(false)
        val recorder = Recorder().also { TormeraAds.registerNetworkObserver(app, it) }
        assertEquals(listOf("network true"), recorder.calls)
        repeat(20) {
            TestHost.setNetwork(false, netId = 2)
            TestHost.setNetwork(true, netId = 2)
        }
        val expected = listOf("network true") + List(20) { listOf("network false", "network true") }.flatten()
        waitFor("every change") { recorder.calls.size == expected.size }
        assertEquals(expected, recorder.calls)
    }

    @Test
    fun theAppGoingToTheBackgroundAndBackIsRecorded() {
        // What a host app's merged manifest does at its start: androidx.startup starts the process lifecycle.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "io.tormera.sdk.androidx-startup")
        val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        TestHost.initialize()
        // ProcessLifecycleOwner reports the background only after a short delay, which the second
        // of played time covers before the screen returns.
        screen.pause().stop()
        TestHost.play(1000)
        screen.start().resume()
        val events = TormeraAds.provideRepositories(app).events()
        waitFor("both transitions") {
            // Reads the state value out of each app_state payload's JSON text; exactly BACKGROUND
            // then FOREGROUND must be pending.
            runBlocking { events.pending() }.filter { it.name == "app_state" }.map { it.payload.substringAfter("\"state\":\"").substringBefore('"') } == listOf("BACKGROUND", "FOREGROUND")
        }
    }

    @Test
    fun screensStartedWithoutTheirCommunicationFinishQuietly() {
        for (screen in listOf(AdActivity::class.java, ClaimRewardActivity::class.java)) {
            // Each screen is built once with no extra and once with an id the SDK doesn't hold;
            // create alone must leave it finishing.
            for (intent in listOf(Intent(app, screen), Intent(app, screen).putExtra("io.tormera.sdk.communication", "gone"))) {
                val controller = Robolectric.buildActivity(screen, intent).create()
                assertTrue(controller.get().isFinishing)
                controller.destroy()
            }
        }
    }

    @Test
    fun cleanupThenInitializeStartsOver() {
        TestHost.initialize()
        TormeraAds.cleanup()
        // cleanup drops the session, so checkRewards is null again and a later initialize must
        // succeed.
        assertNull(TormeraAds.checkRewards())
        TestHost.initialize()
    }

    @Test
    fun storesReadBackWhatTheyWroteThroughTheGivenSchema() = runBlocking {
        val repositories = TormeraAds.provideRepositories(app)
        repositories.ads().save(listOf(AD))
        assertEquals(listOf(AD), repositories.ads().all())
        repositories.analytics().queue("ad-1", "impression", "api", mapOf("k" to "v"))
        assertEquals(listOf("ad-1 impression api"), repositories.analytics().pending().map { "${it.adId} ${it.eventType} ${it.tracker}" })
        repositories.events().record(SdkEvent("custom", mapOf("k" to "v")))
        // record doesn't wait for the write, so the test polls until the row holding the payload
        // appears.
        waitFor("event row") { runBlocking { repositories.events().pending().any { it.name == "custom" && it.payload.contains("\"k\":\"v\"") } } }
    }

    companion object {
        val AD = StorableAdvertising("ad-1", "rewarded", "video/mp4", 30, null, false,
            StorableAdvertising.Source("http://h/v.mp4", null, null), null, StorableAdvertising.Config(null, true, null, 5, null, null),
            null, StorableAdvertising.Target(null, "http://h/i.png", "Game"), null)
        /**
         * The stored ad as JSON, used as the payload of the rewards saved above.
         */
        const val AD_JSON = """{"id":"ad-1","type":"rewarded","contentType":"video/mp4","duration":30,"isOutdated":false}"""
    }
}
