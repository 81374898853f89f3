package com.vellalia.daybrook

import io.tormera.sdk.TestHost
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the example host under Robolectric against the stand-in ad server, serving the manifest named by
 * -Dmanifest (stubs/manifest.json by default). Android's and the user's part: opening the screens that the
 * app starts, letting the ad play, and tapping its buttons.
 */
@RunWith(RobolectricTestRunner::class)
class DaybrookExample {
    @Test
    fun run() {
        val server = TestHost.startServer(File(System.getProperty("manifest") ?: "stubs/manifest.json"))
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = runCatching { TestHost.waitFor("the ad screen", 8_000) { shadowOf(app).peekNextStartedActivity() != null } }.isSuccess
        if (started) {
            val ad = TestHost.openStarted(app, AdActivity::class.java)
            TestHost.play(9000)
            TestHost.click(ad.get(), "Close")
            ad.pause().stop().destroy()
            TestHost.play(1000)
        }
        if (shadowOf(app).peekNextStartedActivity() != null) {
            val claim = TestHost.openStarted(app, ClaimRewardActivity::class.java)
            TestHost.click(claim.get(), app.resources.getQuantityString(io.tormera.sdk.R.plurals.claim_rewards, 2))
            TestHost.waitFor("the claim screen to close") { claim.get().isFinishing }
            claim.pause().stop().destroy()
        }
        TestHost.drainMainLooper()
        server.shutdown()
    }
}
