/*
 * Shows a full-screen Compose screen that offers queued rewards for claiming, driven by a
 * communication object that the registry resolves from the launching intent. onCreate copies
 * settings and the first reward into the view model, subscribes to the network monitor, builds the
 * UI, registers a window-focus listener, shows the rewards and may start an auto-close countdown.
 * Window focus and hide requests travel through two shared flows that the composition collects, so
 * losing focus reads as a pause and close() fades the screen out before finishing. onDestroy
 * either drops only per-instance holdings on a configuration change, or, on a real close, stores
 * OFFLINE, notifies the listener and removes the communication from the registry.
 */
package io.tormera.sdk.open.claimReward

import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.tormera.sdk.TormeraAds
import io.tormera.sdk.R
import connectivity.ConnectionMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import o.NetworkStates.NetworkStateHolder
import y.ButtonStyle
import y.PrimaryButton
import y.ResponsiveSizing
import z.AdLifecycleHelper
import common.Tags
import a.ReportJob
import a0.CountdownTimer
import support.Logger
import d.CommunicationRegistry
import h0.ClaimRewardContent
import h0.ClaimRewardViewModel
import h0.ClaimRewardViewModel.ClaimRewardState.RemainingRewardsState
import h0.CommunicationObserver
import h0.DelayedCloseJob
import h0.RewardActivityHost

/**
 * Serves as the RewardActivityHost whose close() the view model side can call. It is also its own
 * focus listener: the activity override and the listener interface share one
 * onWindowFocusChanged(Boolean) method.
 */
internal class ClaimRewardActivity : ComponentActivity(), RewardActivityHost, ViewTreeObserver.OnWindowFocusChangeListener {
    private val logger = Logger(Tags.of(ClaimRewardActivity::class.java))
    /**
     * Neither flow replays, so a value emitted while nothing collects is lost, and the composition
     * starts from its own initial value of true.
     */
    private val focusEvents = MutableSharedFlow<Boolean>()
    private val hideEvents = MutableSharedFlow<Boolean>()
    val viewModel: ClaimRewardViewModel by viewModels()
    /**
     * Set to false only when the intent could not be resolved, so onDestroy skips teardown of a
     * view model that never got a communication.
     */
    private var active = true

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.d("onCreate")

        super.onCreate(savedInstanceState)

        val communication = try {
            CommunicationRegistry.fromIntent(intent)
        } catch (ex: IllegalStateException) {
            active = false

            val repositories = TormeraAds.provideRepositories(applicationContext)
            val adsRepository = repositories.ads()
            val sessionConfig = repositories.sessionConfigs()
            // The report job runs in a new scope that is not tied to this activity, so it can keep
            // running after finish().
            CoroutineScope(TormeraAds.dispatcherProvider.io()).launch(block = ReportJob(sessionConfig, adsRepository))

            logger.e("Activity started without args (this is okay if the process has been restarted)")
            finish()
            // The return is needed because everything below reads the communication.
            return
        }

        // Hands the communication to the view model and publishes the first reward state
        viewModel.logger.d("initialize - id = ${communication.id}")
        viewModel.communication = communication
        // Missing settings default to claiming enabled.
        viewModel.claimEnabled = communication.settingsProvider.settings()?.claimRewardEnabled ?: true
        // Seconds become milliseconds; with no settings this is 5 * 1000 = 5000.
        viewModel.claimTimeoutMillis = (communication.settingsProvider.settings()?.claimTimeoutSeconds ?: 5) * 1000
        val rewards = communication.rewards
        // first() requires at least one reward. The title and image come from the first reward
        // only, while the count comes from the list size.
        val rewardData = rewards.first().payload.rewardData
        // A failed load becomes null through getOrNull, and RewardImage then draws the bundled
        // reward drawable.
        val image = rewardData.imageUrl?.let { communication.imageLoader.load(it).result.getOrNull() }
        viewModel.updateState(RemainingRewardsState(rewards.size, rewardData.title, image))
        // The token is kept on the view model so that both onDestroy paths can dispose of it.
        viewModel.networkToken = communication.networkMonitor.observe(CommunicationObserver(viewModel, communication))
        viewModel.rewards = viewModel.communication.rewards

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        AdLifecycleHelper.applyImmersiveMode(this)

        // The empty callback consumes every back press, so the screen can only leave through
        // close() or finish().
        onBackPressedDispatcher.addCallback(this) { /* Back is disabled */ }
        setContent {
            // Holds the latest lifecycle event, which the observer below updates until the effect
            // is disposed.
            val appState = remember { mutableStateOf(Lifecycle.Event.ON_CREATE) }
            val lifecycleOwner = LocalLifecycleOwner.current
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, event -> appState.value = event }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }
            val hasFocus = focusEvents.collectAsState(true)
            val visible = hideEvents.collectAsState(true)
            // The state starts hidden, so AnimatedVisibility animates in once the effect below
            // sets the target to true; close() later sends false to animate it out.
            val transitionState = remember { MutableTransitionState(false) }
            LaunchedEffect(visible.value) {
                transitionState.targetState = visible.value
            }
            LaunchedEffect(hasFocus.value) {
                if (hasFocus.value) {
                    AdLifecycleHelper.applyImmersiveMode(this@ClaimRewardActivity)
                }
            }
            // Losing window focus, for example under a system dialog, is reported to ClaimScreen
            // as ON_PAUSE whatever the real lifecycle event is.
            val appLifecycleState = if (hasFocus.value) appState.value else Lifecycle.Event.ON_PAUSE

            // Fallback content with no badge or image, used whenever the state is not
            // RemainingRewardsState; its button then calls close() instead of claim().
            var content = ClaimRewardContent(
                stringResource(R.string.claim_reward_unavailable_title),
                stringResource(R.string.claim_reward_unavailable_message),
                stringResource(R.string.ok),
                null,
                null
            )
            val rewardState = viewModel.states.collectAsState(viewModel.currentState)
            // Updated in an effect after composition, so the click handler sees the state of the
            // last completed composition.
            val claimAvailable = remember { mutableStateOf(false) }
            LaunchedEffect(rewardState.value) {
                claimAvailable.value = rewardState.value is RemainingRewardsState
            }
            val observedState = rewardState.value
            if (observedState is RemainingRewardsState) {
                val remainingRewards = observedState.remainingRewards
                content = ClaimRewardContent(
                    stringResource(R.string.welcome_back_online),
                    observedState.rewardName,
                    LocalContext.current.resources.getQuantityString(R.plurals.claim_rewards, remainingRewards),
                    remainingRewards,
                    observedState.image
                )
            }

            AdLifecycleHelper.AppTheme(isDialog = false) {
                AnimatedVisibility(visibleState = transitionState) {
                    ClaimScreen(
                        appLifecycleState,
                        content,
                        onClaimButtonClick = {
                            if (claimAvailable.value) {
                                viewModel.claim()
                            } else {
                                close()
                            }
                        }
                    )
                }
            }
        }
        // Registered after setContent because it looks up the content view.
        setFocusListenerEnabled(true)

        viewModel.logger.d("show")
        viewModel.showRewards(viewModel.rewards, null)

        // Starts the auto-close countdown when the settings allow it
        val autoCloseEnabled = viewModel.communication.settingsProvider.settings()?.autoCloseEnabled ?: true
        // A recreated activity gets its own timer: the one before it dropped its timer at destroy.
        if (autoCloseEnabled && viewModel.canAutoClose && viewModel.autoCloseTimer == null) {
            // With no settings, 3 seconds gives 3 * 1000L = 3000 ms.
            val delayMillis = (viewModel.communication.settingsProvider.settings()?.autoCloseDelaySeconds ?: 3) * 1000L
            val closeJob = DelayedCloseJob(viewModel, this, this)
            // The timer is stored on the view model so that onDestroy can stop and clear it.
            CountdownTimer(delayMillis, Dispatchers.Main, Dispatchers.IO, closeJob)
                .also { viewModel.autoCloseTimer = it }
                .start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.d("onDestroy")

        if (!active) {
            return
        }

        // A configuration change recreates the screen with the same view model and communication:
        // only what this instance holds goes, and the new instance sets it up again.
        if (isChangingConfigurations) {
            setFocusListenerEnabled(false)
            viewModel.networkToken.dispose()
            viewModel.autoCloseTimer?.stop()
            viewModel.autoCloseTimer = null
            return
        }

        viewModel.logger.d("stop")
        // The offline status is stored before the listener and the communication hear that the
        // screen closed.
        viewModel.communication.repositories.sessionConfigs().set(NetworkStateHolder.networkStatusKey, ConnectionMode.OFFLINE)
        viewModel.logger.d("onRewardScreenClosed")
        viewModel.communication.listener.onRewardScreenClosed()
        viewModel.communication.onClosed()
        setFocusListenerEnabled(false)
        viewModel.logger.d("releaseNetworkToken")
        viewModel.networkToken.dispose()
        val communication = viewModel.communication
        CommunicationRegistry.logger.d("removeCommunication - id = ${communication.id}")
        // Removes the entry keyed by this id from the registry's map.
        CommunicationRegistry.communications.remove(communication.id)
    }

    override fun onResume() {
        super.onResume()
        // Immersive mode is applied again on every resume.
        AdLifecycleHelper.applyImmersiveMode(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // The scope is not bound to the activity. emit may suspend until the composition's
        // collector takes the value.
        CoroutineScope(Dispatchers.Main).launch {
            AdLifecycleHelper.applyImmersiveMode(this@ClaimRewardActivity)
            focusEvents.emit(hasFocus)
        }
    }

    override fun close() {
        CoroutineScope(Dispatchers.Main).launch {
            // Hiding first and finishing after HIDE_DELAY (300 ms) leaves time for the exit
            // animation.
            hideEvents.emit(false)
            delay(HIDE_DELAY)
            finish()
        }
    }

    /**
     * Lays out the title, tappable image, subtitle and primary button. While a claim is in
     * progress the button shows a loading, disabled state, and it recovers after the app goes to
     * the background.
     */
    @Composable
    fun ClaimScreen(appState: Lifecycle.Event, content: ClaimRewardContent, onClaimButtonClick: () -> Unit) {
        val claimStarted = remember { mutableStateOf(false) }
        val wasInBackground = remember { mutableStateOf(false) }
        // Only ON_PAUSE and ON_STOP count as background; that includes the focus-loss ON_PAUSE
        // passed in from onCreate.
        val isAppInBackground = listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP)
            .contains(appState)
        // Resets the button state after a delay whenever the key changes
        LaunchedEffect(!wasInBackground.value && isAppInBackground && claimStarted.value) {
            delay(CLAIM_RESET_DELAY_MILLIS)
            claimStarted.value = false
        }
        // Written during composition so that the next composition compares against this one's
        // background value.
        wasInBackground.value = isAppInBackground

        val isPortrait = ResponsiveSizing.rememberIsPortrait()
        val isMedium = ResponsiveSizing.rememberIsMedium()

        Column(
            verticalArrangement = Arrangement.spacedBy(if (isPortrait) 30.dp else 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.padding(
                start = 30.dp,
                top = if (isPortrait) 30.dp else 20.dp,
                end = 30.dp,
                bottom = if (isMedium && !isPortrait) 20.dp else 30.dp,
            ),
        ) {
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = content.title,
                color = MaterialTheme.colors.onSecondary,
                fontSize = ResponsiveSizing.scaledFontSize(
                    if (isPortrait) {
                        32.sp
                    } else {
                        22.sp
                    }
                ),
                fontWeight = FontWeight.Bold,
                letterSpacing = ResponsiveSizing.rememberLetterSpacing(),
                textAlign = TextAlign.Center
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier,
            ) {
                // Tapping the image also triggers the claim action, but unlike the button it does
                // not set claimStarted, so no loading state appears.
                Box(
                    modifier = ResponsiveSizing.clickable(Modifier) { onClaimButtonClick() }
                ) {
                    RewardImage(content.image)
                }
            }

            Text(
                text = content.subtitle,
                color = MaterialTheme.colors.onSecondary,
                fontSize = ResponsiveSizing.scaledFontSize(
                    if (isPortrait) {
                        22.sp
                    } else {
                        16.sp
                    }
                ),
                fontWeight = FontWeight.Bold,
                letterSpacing = ResponsiveSizing.rememberLetterSpacing(),
                textAlign = TextAlign.Center,
                lineHeight = ResponsiveSizing.scaledFontSize(
                    if (isPortrait) {
                        28.sp
                    } else {
                        20.sp
                    }
                )
            )

            val alignedModifier = Modifier.align(Alignment.CenterHorizontally)
            // Portrait uses 390 dp, medium landscape uses 340 dp, and any other landscape fills
            // the width.
            val widthModifier = when {
                isPortrait -> {
                    alignedModifier.width(390.dp)
                }

                isMedium -> {
                    alignedModifier.width(340.dp)
                }

                else -> {
                    alignedModifier.fillMaxWidth()
                }
            }

            PrimaryButton(
                modifier = widthModifier,
                onClick = {
                    claimStarted.value = true
                    onClaimButtonClick()
                },
                enabled = !claimStarted.value,
                text = content.buttonText,
                style = ButtonStyle.PRIMARY,
                badge = content.badge,
                loading = claimStarted.value
            )
        }
    }

    @Composable
    fun RewardImage(image: ImageBitmap?) {
        val isPortrait = ResponsiveSizing.rememberIsPortrait()
        val isMedium = ResponsiveSizing.rememberIsMedium()
        // Medium portrait is 180 dp, medium landscape 80 dp, other portrait 180 dp and other
        // landscape 100 dp.
        val placeholderHeight = when {
            isMedium -> {
                if (isPortrait) {
                    180.dp
                } else {
                    80.dp
                }
            }

            isPortrait -> {
                180.dp
            }

            else -> {
                100.dp
            }
        }

        val imageModifier = Modifier.size(placeholderHeight)
        if (image != null) {
            Image(
                bitmap = image,
                contentDescription = null,
                modifier = imageModifier
                    .clip(
                        RoundedCornerShape(6.dp)
                    )
                    .padding(
                        start = 0.dp,
                        top = if (isMedium) 0.dp else 5.dp,
                        end = 0.dp,
                        bottom = if (!isMedium) 10.dp else 5.dp
                    )
            )
        } else {
            // The placeholder drawable is used when no bitmap was loaded, with the same square
            // size.
            Image(
                painter = painterResource(R.drawable.reward),
                contentDescription = "",
                modifier = imageModifier
            )
        }
    }

    fun setFocusListenerEnabled(isEnabled: Boolean) {
        // The !! throws if the content view is missing. Both calls come after setContent has
        // installed it.
        val contentView = findViewById<FrameLayout>(android.R.id.content)!!
        contentView.rootView.viewTreeObserver.apply {
            if (isEnabled) {
                addOnWindowFocusChangeListener(this@ClaimRewardActivity)
            } else {
                removeOnWindowFocusChangeListener(this@ClaimRewardActivity)
            }
        }
    }

    private companion object {
        /**
         * Milliseconds that close() waits between hiding and finish().
         */
        const val HIDE_DELAY: Long = 300
        /**
         * Milliseconds before a started claim's loading state is cleared once the key changes.
         */
        const val CLAIM_RESET_DELAY_MILLIS: Long = 1500
    }
}
