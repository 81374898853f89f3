package io.tormera.sdk

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import io.tormera.sdk.open.ads.AdActivity
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import com.google.gson.JsonParser
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.util.Collections
import kotlinx.coroutines.runBlocking
import stubs.AdServer

/** What a host app does around the SDK in a test: a fresh process state, the network, and listeners that record. */
object TestHost {
    const val KEY = "0123456789abcdef"
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Robolectric keeps one class loader for all tests, so the SDK's process-wide state is reset as a new process would have it. */
    fun newProcess() {
        TormeraAds.cleanup()
        for (name in listOf("sdkSession", "dependencies", "repositories", "keyValueStorage", "networkObserver", "networkMonitor", "networkTokenHolder")) {
            TormeraAds::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        setNetwork(true)
    }

    fun setNetwork(available: Boolean, netId: Int = 1) {
        shadowOf(connectivity).setActiveNetworkInfo(
            if (available) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
        )
        val network = ShadowNetwork.newInstance(netId)
        shadowOf(connectivity).networkCallbacks.forEach { if (available) it.onAvailable(network) else it.onLost(network) }
    }

    fun waitFor(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Records every callback of every listener type, in order. */
    class Recorder : InitializationListener, LoadListener, NetworkObserver, ShowListener, ClaimRewardsListener {
        val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())
        val errors: MutableList<Exception> = Collections.synchronizedList(mutableListOf())
        var ad: TormeraAd? = null

        fun has(call: String) = synchronized(calls) { calls.any { it.startsWith(call) } }

        override fun onInitialized() { calls += "initialized" }
        override fun onInitializationFailed(error: InitError) { calls += "initFailed ${error.type}"; errors += error }
        override fun onLoaded(ad: TormeraAd) { this.ad = ad; calls += "loaded ${ad.objectId}" }
        override fun onLoadFailed(error: LoadError) { calls += "loadFailed ${error.type}"; errors += error }
        override fun onNetworkChange(isAvailable: Boolean) { calls += "network $isAvailable" }
        override fun onShowCompleted(reward: TormeraReward) { calls += "completed ${reward.id}" }
        override fun onShowSkipped() { calls += "skipped" }
        override fun onShowFailed(error: ShowError) { calls += "showFailed ${error.type}"; errors += error }
        override fun onShowImpression(impressionId: String) { calls += "impression" }
        override fun onShowPlaybackEvent(event: PlaybackEvent) { calls += "playback ${event.raw()}" }
        override fun onUserClaimedReward(reward: TormeraReward) { calls += "claimed ${reward.id}" }
        override fun onStoreClick() { calls += "store" }
        override fun onRewardScreenFailed(error: ClaimRewardError) { calls += "claimFailed ${error.type}"; errors += error }
        override fun onRewardScreenShown() { calls += "screenShown" }
        override fun onRewardScreenClosed() { calls += "screenClosed" }
    }

    /** The stand-in ad server on the address that the host's tormera_server_url names. */
    fun startServer(manifest: File = File("stubs/manifest.json")) =
        AdServer(manifest).apply { start(URI(app.getString(R.string.tormera_server_url)).port) }

    /** A copy of the default manifest, with its assets beside it, holding only the ads of [ids]. */
    fun manifestWith(vararg ids: String): File {
        val dir = Files.createTempDirectory("manifest").toFile()
        File("stubs/assets").copyRecursively(File(dir, "assets"))
        val json = JsonParser.parseString(File("stubs/manifest.json").readText()).asJsonObject
        json.getAsJsonArray("ads").removeAll { it.asJsonObject["id"].asString !in ids }
        return File(dir, "manifest.json").apply { writeText(json.toString()) }
    }

    fun storedAds() = runBlocking { TormeraAds.provideRepositories(app).ads().all() }

    fun host(): Activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** Opens the screen that [host] was asked to start, as Android would; the player plays its cached file (host set-up). */
    fun <T : Activity> openStarted(host: Activity, screen: Class<T>, preparationMillis: Int = 0): ActivityController<T> {
        waitFor("screen started") { shadowOf(host).peekNextStartedActivity() != null }
        // A call in a state that the player doesn't allow reports an error, as on a device.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE")
        storedAds().mapNotNull { it.asset?.contentPath }.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(8000, preparationMillis)) }
        // The newest intent: Robolectric keeps the ones that earlier tests of this class loader never opened.
        return Robolectric.buildActivity(screen, generateSequence { shadowOf(host).nextStartedActivity }.last()).setup()
    }

    /**
     * Compose's UI dispatcher is one per process and marks a pending post as scheduled until it runs; Robolectric
     * drops queued messages between tests, so each test lets them run before it ends.
     */
    fun drainMainLooper() = play(1000)

    /** Lets [millis] of the main looper's time pass, a frame at a time. */
    fun play(millis: Long) = repeat((millis / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val compose = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { out += node; node.children.forEach(::walk) }
        walk((compose.getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    fun texts(activity: Activity) = nodes(activity).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /** Taps the control that shows [text] (or holds a child that does). */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity).first { n -> (listOf(n) + n.children).any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true } && n.config.contains(SemanticsActions.OnClick) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Initializes and waits for the stand-in's two ads and their files. */
    fun initializeWithAds(): Recorder = initialize().also {
        waitFor("ads with files") { storedAds().count { it.asset?.isMissing == false } == 2 }
    }

    fun loadedAd(): TormeraAd {
        val load = Recorder().also { TormeraAds.loadRewarded(app, it) }
        waitFor("load") { load.ad != null }
        return load.ad!!
    }

    /**
     * Changes the device's configuration under [screen]; a change that the screen doesn't declare recreates it.
     * Robolectric leaves a screen that it recreated so without a window, which visible() adds, as a device does.
     */
    fun change(screen: ActivityController<out Activity>, edit: Configuration.() -> Unit) {
        screen.configurationChange(Configuration(screen.get().resources.configuration).apply(edit)).visible()
    }

    val rotate: Configuration.() -> Unit = {
        orientation = Configuration.ORIENTATION_LANDSCAPE
        screenWidthDp = screenHeightDp.also { screenHeightDp = screenWidthDp }
    }
    val toggleNightMode: Configuration.() -> Unit = { uiMode = uiMode xor Configuration.UI_MODE_NIGHT_MASK }

    /** Watches [ad] to its end card, doing [midVideo] 3 s in and [atTheEnd] there, and closes it; returns the reward's id. */
    fun showToTheEnd(host: Activity, ad: TormeraAd, recorder: Recorder, midVideo: (ActivityController<AdActivity>) -> Unit = {}, atTheEnd: (ActivityController<AdActivity>) -> Unit = {}): String {
        TormeraAds.show(host, ad, recorder)
        val screen = openStarted(host, AdActivity::class.java, preparationMillis = 500)
        play(3000)
        midVideo(screen)
        play(6000)
        atTheEnd(screen)
        click(screen.get(), "Close")
        check(screen.get().isFinishing)
        screen.pause().stop().destroy()
        waitFor("completion") { recorder.has("completed") }
        return recorder.calls.last { it.startsWith("completed") }.removePrefix("completed ")
    }

    fun initialize(recorder: Recorder = Recorder()): Recorder {
        TormeraAds.initialize(app, KEY, recorder)
        waitFor("initialize") { recorder.has("initialized") }
        return recorder
    }
}

/** A test against the stand-in ad server, each in a new SDK process, from a host activity. */
abstract class ServerTest {
    protected lateinit var server: AdServer
    protected val host by lazy { TestHost.host() }

    @Before
    fun startServer() {
        TestHost.newProcess()
        server = TestHost.startServer()
    }

    @After
    fun stopServer() {
        TestHost.drainMainLooper()
        TormeraAds.cleanup()
        server.shutdown()
    }
}
