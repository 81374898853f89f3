/*
 * Draws the ad screen from AdViewModel. In video mode a MediaPlayer plays the cached file on a
 * SurfaceView. Preparing the player starts playback and reports START. A 250 ms poll reports
 * quartiles and the position that drives the skip button, completion reports every milestone, and
 * lifecycle events pause and resume playback. Errors raise the error event. In FULLSCREEN mode the
 * screen shows the end card instead, and a close request finishes the activity.
 */
package io.tormera.sdk.open.ads

import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import e0.AdMode
import e0.AdViewModel
import io.tormera.sdk.PlaybackEvent
import io.tormera.sdk.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The ad: its cached video with a skip control after the skip delay, then the end card. */
@Composable
internal fun AdContentComposable(activity: AdActivity, lifecycleEvent: Lifecycle.Event, adEvent: MutableState<PlaybackEvent?>) {
    // The activity's ViewModelProvider returns the same view model after recreation, so milestones
    // and skip state survive it.
    val viewModel = remember { ViewModelProvider(activity)[AdViewModel::class.java] }
    // A LaunchedEffect keyed on Unit runs once while the request holds, and it finishes the
    // activity.
    if (viewModel.closeRequested.value) LaunchedEffect(Unit) { activity.finish() }
    if (viewModel.uiState().collectAsState().value.mode == AdMode.FULLSCREEN) {
        Column(Modifier.padding(24.dp), Arrangement.spacedBy(24.dp), Alignment.CenterHorizontally) {
            Text(viewModel.content.target?.appstoreName ?: "", color = MaterialTheme.colors.onSecondary, style = MaterialTheme.typography.h5)
            Button(onClick = { viewModel.closeRequested.value = true }) { Text(stringResource(R.string.close)) }
        }
        // The return leaves the player's remember and effects out of composition, so switching to
        // the end card disposes them and releases the player.
        return
    }
    val player = remember { MediaPlayer() }
    // Preparation starts the player, so only a prepared one is resumed: a recreated screen's is not yet.
    val prepared = remember { mutableStateOf(false) }
    fun reached(event: PlaybackEvent) {
        adEvent.value = event
        viewModel.onPlayback(event)
    }
    DisposableEffect(player) {
        player.setOnPreparedListener {
            prepared.value = true
            if (viewModel.content.config?.audioMuted == true) it.setVolume(0f, 0f)
            it.start()
            reached(PlaybackEvent.START)
        }
        // Completion replays all five milestones; onPlayback drops those already reported, so only
        // the missing ones and END go out.
        player.setOnCompletionListener { PlaybackEvent.entries.forEach(::reached) }
        player.setOnErrorListener { _, what, _ ->
            viewModel.logger.debug("playback error $what")
            viewModel.errorEvent.value = true
            // Returning true marks the error as handled, so the player does not also call the
            // completion listener.
            true
        }
        // The timeout waits for the first start; a recreated screen's player does not restart it.
        if (adEvent.value == null) viewModel.timer?.start()
        runCatching {
            player.setDataSource(viewModel.content.asset!!.contentPath!!)
            player.prepareAsync()
        }.onFailure { viewModel.errorEvent.value = true }
        onDispose { player.release() }
    }
    LaunchedEffect(lifecycleEvent) {
        if (lifecycleEvent == Lifecycle.Event.ON_PAUSE && player.isPlaying) player.pause()
        if (lifecycleEvent == Lifecycle.Event.ON_RESUME && prepared.value && !player.isPlaying) player.start()
    }
    // Polled on the main looper's clock, which the player's position follows.
    LaunchedEffect(player) {
        withContext(Dispatchers.Main) {
            while (true) {
                delay(250)
                // A paused or not yet prepared player skips the tick, so the position keeps its
                // last value.
                if (!player.isPlaying) continue
                val position = player.currentPosition.toLong()
                viewModel.position.longValue = position
                // quarters counts the quarters played: at 7500 of 10000 ms it is 3, so ordinals 1
                // to 3 are reported, while END, ordinal 4, is left to completion. coerceAtLeast
                // prevents division by zero.
                val quarters = 4 * position / player.duration.coerceAtLeast(1)
                PlaybackEvent.entries.filter { it.ordinal in 1..quarters.toInt() && it != PlaybackEvent.END }.forEach(::reached)
            }
        }
    }
    Box(Modifier.fillMaxSize()) {
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { context ->
            SurfaceView(context).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) = player.setDisplay(holder)
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                    override fun surfaceDestroyed(holder: SurfaceHolder) = player.setDisplay(null)
                })
            }
        })
        // This reads the position state, so each poll update recomposes here and the button
        // appears once the skip delay has passed.
        if (viewModel.canCloseOnBack) {
            Button(onClick = viewModel::onBack, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) { Text(stringResource(R.string.skip)) }
        }
    }
}
