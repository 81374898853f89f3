/*
 * Robolectric tests of the background sync. They check the stored ads and their files after
 * initialize, how an ad the manifest drops is outdated, and how queued events wait offline and are
 * sent once online. loadedId() loads a rewarded ad, waits for the recorder's first call and
 * returns the loaded ad's objectId.
 */
package io.tormera.sdk

import io.tormera.sdk.TestHost.Recorder
import io.tormera.sdk.TestHost.app
import io.tormera.sdk.TestHost.storedAds
import io.tormera.sdk.TestHost.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : ServerTest() {
    private fun loadedId() = Recorder().also { TormeraAds.loadRewarded(app, it) }.let { r -> waitFor("load") { r.calls.isNotEmpty() }; r.ad?.objectId }

    @Test
    fun initializeStoresTheServedAdsWithTheirFiles() {
        TestHost.initializeWithAds()
        // Every stored ad must have both its content file and its asset file on disk.
        storedAds().forEach { assertTrue(File(it.asset!!.contentPath!!).isFile && File(it.asset!!.assetPath!!).isFile) }
        // Either served ad may be the one loaded.
        assertTrue(loadedId() in setOf("ad-1", "ad-2"))
    }

    @Test
    fun anAdNoLongerServedIsOutdatedAndItsFilesGo() {
        TestHost.initializeWithAds()
        val gone = storedAds().first { it.id == "ad-1" }.asset!!
        // The next manifest serves only ad-2.
        server.manifest = TestHost.manifestWith("ad-2")
        TestHost.setNetwork(false)
        // The test relies on this reconnect to bring about a manifest pass with the new manifest.
        TestHost.setNetwork(true)
        // ad-1 is flagged as outdated, not deleted, so its row is still found.
        waitFor("ad-1 outdated") { storedAds().first { it.id == "ad-1" }.isOutdated }
        waitFor("ad-1's files deleted") { !File(gone.contentPath!!).exists() && !File(gone.assetPath!!).exists() }
        // Three loads in a row all return ad-2, so the outdated ad-1 is never offered.
        repeat(3) { assertEquals("ad-2", loadedId()) }
    }

    @Test
    fun queuedEventsWaitOfflineAndAreSentOnceOnline() {
        TestHost.setNetwork(false)
        val failed = Recorder().also { TormeraAds.loadRewarded(app, it) }
        waitFor("load failure") { failed.errors.isNotEmpty() }
        TestHost.initialize()
        val repositories = TormeraAds.provideRepositories(app)
        // Queues an impression row directly for the identity tracker, bypassing AdEventTracker.
        runBlocking { repositories.analytics().queue("ad-1", "impression", "identity", emptyMap()) }
        Thread.sleep(500)
        // After half a second offline, the server has received nothing.
        assertTrue(server.received.isEmpty())
        // The failed load left a load_failed event in the SDK event queue.
        assertTrue(runBlocking { repositories.events().pending() }.any { it.name == "load_failed" })

        TestHost.setNetwork(true)
        // Back online, the identity row must reach /identity and the load_failed event must reach
        // /analytics.
        waitFor("both sent") { server.receivedOn("/identity").isNotEmpty() && server.receivedOn("/analytics").any { "load_failed" in it } }
        // Both queues drop what was sent, since the tracking and analytics synchronizers remove
        // rows only after a successful send.
        waitFor("queues emptied") { runBlocking { repositories.analytics().pending().isEmpty() && repositories.events().pending().none { it.name == "load_failed" } } }
    }
}
