/*
 * Holds the ad screen's state across recreation. The composable feeds it playback milestones
 * through onPlayback, which tracks each one once and in order, reports it to the show listener and
 * republishes the ui state. onBack records a skip and asks the screen to close. The lateinit
 * fields must be set before any of these run, and clearing stops the timer and the network
 * subscription.
 */
package e0

import a0.CountdownTimer
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import common.Tags
import d.AdCommunication
import g0.CompletionHandler
import io.tormera.sdk.PlaybackEvent
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import monitors.Subscriptions
import support.Logger

/** The ad screen's state: playback milestones, skip, and the end card. */
internal class AdViewModel : ViewModel() {
    data class UiState(val mode: AdMode, val adEvent: PlaybackEvent?)

    val logger = Logger(Tags.of(AdViewModel::class.java))
    lateinit var communication: AdCommunication
    lateinit var content: StorableAdvertising
    lateinit var format: String
    lateinit var completionHandler: CompletionHandler
    var timer: CountdownTimer? = null
    var networkSubscription: Subscriptions.Token? = null
    val errorEvent = MutableLiveData<Boolean>()
    val isFullscreenRequested = mutableStateOf(false)
    val online = mutableStateOf(true)
    val closeRequested = mutableStateOf(false)
    var mode = AdMode.VIDEO
    var skipped = false
    private var lastEvent: PlaybackEvent? = null
    private val uiState = MutableStateFlow(UiState(mode, null))

    /** The video's position, as last polled. */
    val position = mutableLongStateOf(0L)

    /** Back skips the video once its skip delay has passed. */
    val canCloseOnBack get() = canSkip(position.longValue)

    fun uiState(): StateFlow<UiState> = uiState

    fun updateUiState() {
        uiState.value = UiState(mode, lastEvent)
    }

    fun listener() = communication.listener

    /**
     * The skip delay is in seconds, so a delay of 5 allows skipping from position 5000 ms on; a
     * missing config or delay never allows it.
     */
    fun canSkip(positionMillis: Long) = content.config?.skipdelay?.let { positionMillis >= it * 1000L } == true

    /** Reports each milestone once: impression with the start, the end card after the end. */
    fun onPlayback(event: PlaybackEvent) {
        // Enum order is playback order, so a milestone at or before the last one is ignored; when
        // completion replays all five, only those not yet seen are reported.
        if (lastEvent != null && event <= lastEvent!!) return
        lastEvent = event
        val ad = communication.ad.content
        // The start also stops the timeout timer and counts the impression, before the start
        // milestone itself is tracked.
        if (event == PlaybackEvent.START) {
            timer?.stop()
            communication.tracker.track(ad, "impression")
            listener().onShowImpression(communication.id)
        }
        communication.tracker.track(ad, event.tracker)
        listener().onShowPlaybackEvent(event)
        if (event == PlaybackEvent.END) isFullscreenRequested.value = true
        updateUiState()
    }

    /** Skips the video. */
    fun onBack() {
        skipped = true
        communication.tracker.track(communication.ad.content, "skip")
        closeRequested.value = true
    }

    override fun onCleared() {
        timer?.stop()
        networkSubscription?.dispose()
    }
}
