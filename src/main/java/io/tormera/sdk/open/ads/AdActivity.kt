/*
 * Shows an ad handed over through the launching intent and reports how the show ended to the
 * listener carried with it. onCreate parses the intent, and on the first creation it fills
 * AdViewModel with the communication, a CompletionHandler, an optional countdown timer and a
 * network subscription; a recreated screen reuses them. The Compose content renders
 * AdContentComposable with a lifecycle event that lost focus overrides, and it turns a fullscreen
 * request into a reward claim. onDestroy reads finishedNormally, errorEvent, skipped and the
 * handler's reward to choose the listener callbacks, then clears the communication.
 */
package io.tormera.sdk.open.ads

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import i.RewardMapper
import io.tormera.sdk.TormeraAds
import io.tormera.sdk.ShowError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import common.Tags
import a.InitCoroutine
import support.Logger
import a0.CountdownTimer
import d.CommunicationHelper
import e0.AdViewModel
import e0.AdsCoroutine
import e0.AdEventListener
import e0.AdMode
import g0.CompletionCoroutine
import g0.CompletionHandler
import y.BaseAdActivity
import z.AdLifecycleHelper

class AdActivity : BaseAdActivity()  {
    companion object{
        /**
         * Runs whenever errorEvent emits, whatever the value. Clearing finishedNormally sends
         * onDestroy down the failure path, which reports onShowFailed only when errorEvent holds
         * true.
         */
        fun handleError(activity: AdActivity, value: Boolean?) {
            activity.logger.log("onError")
            activity.finishedNormally = false
            activity.finish()
        }
    }
    private val viewModel: AdViewModel by viewModels()

    private val logger =  Logger(Tags.of(AdActivity::class.java))

    /**
     * Stays true unless an error or a failed parse clears it, and onDestroy branches on it.
     */
    private var finishedNormally = true

    /** False when started without a communication: onDestroy then has nothing to report or clear. */
    private var active = true

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.debug()

        super.onCreate(savedInstanceState)

        // If parsing throws IllegalStateException, InitCoroutine runs in a scope not tied to this
        // activity, so finishing does not cancel it, and the activity finishes before any view
        // model setup.
        val communication = try {
            CommunicationHelper.intentParser.parse(intent)
        } catch (e: IllegalStateException) {
            finishedNormally = false
            active = false
            logger.debug()
            val adsRepository = TormeraAds.provideRepositories(applicationContext).ads()
            CoroutineScope(Dispatchers.IO).launch {
                InitCoroutine(adsRepository = adsRepository).invoke()
            }
            finish()
            return
        }

        // A configuration change recreates the screen with its view model, which keeps the show.
        if (savedInstanceState == null) {
            viewModel.logger.debug("initialize - id = ${communication.id}")
            viewModel.communication = communication
            viewModel.content = communication.ad.content
            viewModel.format = communication.ad.format
            viewModel.completionHandler = CompletionHandler(
                Logger(Tags.of(CompletionHandler::class.java)),
                communication.tracker,
                communication.listener,
                communication.networkMonitor,
                communication.reporter,
                communication.remoteConfig,
                communication.ad,
                Dispatchers.Main,
                Dispatchers.IO
            )
            // The timer is on unless the remote settings turn it off; its length is given in seconds
            val remoteConfig = communication.remoteConfig
            if(remoteConfig.settings()?.timeoutEnabled ?: true){
                // With timeoutSeconds 30 the timer runs 30 000 ms, and with no settings the
                // default of 5 gives 5 000 ms. On expiry AdsCoroutine runs against the view model.
                val timeoutSeconds = remoteConfig.settings()?.timeoutSeconds ?: 5
                viewModel.timer = CountdownTimer(timeoutSeconds * 1000L, Dispatchers.Main, Dispatchers.IO) {
                    AdsCoroutine(viewModel).invoke()
                }
            }
            viewModel.networkSubscription = communication.networkMonitor.observe(AdEventListener(viewModel))
            viewModel.updateUiState()
        }

        // Registered on every creation, not only the first, because the observer is bound to this
        // activity instance.
        viewModel.errorEvent.observe(this) {
            handleError(this, it)
        }


        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Back does nothing in fullscreen mode or when canCloseOnBack is false. Because the
        // callback stays enabled, the default back handling never finishes the activity.
        onBackPressedDispatcher.addCallback(this){
            if(viewModel.canCloseOnBack && viewModel.uiState().value.mode != AdMode.FULLSCREEN)
                viewModel.onBack()
        }

        setContent {
            val event = remember { mutableStateOf(Lifecycle.Event.ON_CREATE) }
            val lifecycleOwner = LocalLifecycleOwner.current
            // Mirrors the owner's lifecycle events into the state while in composition
            DisposableEffect(lifecycleOwner) {
                val observer = LifecycleEventObserver { _, newEvent -> event.value = newEvent }
                lifecycleOwner.lifecycle.addObserver(observer)
                onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
            }
            // Takes the ad event once, when first composed; later uiState changes do not refresh
            // it here.
            val adEvent = remember{  mutableStateOf(viewModel.uiState().value.adEvent)}
            if(viewModel.isFullscreenRequested.value){
                viewModel.logger.debug()
                // The flag is reset first so the block runs once per request even though the
                // content recomposes. Setting handled lets onDestroy deliver the reward callbacks.
                viewModel.isFullscreenRequested.value = false
                viewModel.mode = AdMode.FULLSCREEN
                viewModel.updateUiState()
                val completionHandler = viewModel.completionHandler
                completionHandler.logger.debug("handle - isConnected = ${completionHandler.isConnected()}")
                completionHandler.handled = true
                if(completionHandler.isConnected()){
                    // Claiming is on when the settings are missing, and off only when
                    // claimRewardEnabled is false.
                    if(completionHandler.remoteConfig.settings()?.claimRewardEnabled ?: true)
                        completionHandler.claimReward(this@AdActivity)
                }
            }

            // Without window focus the content is treated as paused
            val lifecycleEvent = if(focusFlow.collectAsState(initial = true).value){
                event.value
            }else{
                Lifecycle.Event.ON_PAUSE
            }

            AdLifecycleHelper.AppTheme(isDialog = false) {
                AdContentComposable(activity = this, lifecycleEvent, adEvent)
            }

        }
    }

    /**
     * Fed from onWindowFocusChanged and collected with an initial true, so the content counts as
     * focused until the first emission.
     */
    private val focusFlow = MutableSharedFlow<Boolean>()

    override fun onDestroy() {
        super.onDestroy()
        logger.debug()
        // A configuration change ends this instance while the show continues in the recreated one,
        // so nothing is reported or cleared here.
        if (!active || isChangingConfigurations) return
        if(!finishedNormally) {
            if(viewModel.errorEvent.value == true)
                viewModel.listener().onShowFailed(
                    ShowError(
                        type = ShowError.Type.ERROR_WHILE_SHOWING
                    )
                )
            CommunicationHelper.intentParser.clear(viewModel.communication)
            return
        }
        // onShowSkipped fires before the completion handling below, so a skipped show still goes
        // through the reward branches.
        if(viewModel.skipped)
            viewModel.listener().onShowSkipped()
        val completionHandler = viewModel.completionHandler
        completionHandler.logger.debug(
            "onDestroy - isConnected = ${completionHandler.isConnected()}, reward = ${completionHandler.reward}"
        )
        // With no reward claimed (offline at the end card, or claiming off), completion keeps it
        // unclaimed on the IO dispatcher.
        if(completionHandler.reward == null){
            CoroutineScope(completionHandler.ioDispatcher).launch {
                CompletionCoroutine(completionHandler).invoke()
            }
        }else if(completionHandler.handled){
            completionHandler.release()
            val reward = RewardMapper.map(completionHandler.reward!!)
            completionHandler.listener.onUserClaimedReward(reward)
            completionHandler.listener.onShowCompleted(reward)
        }
        CommunicationHelper.intentParser.clear(viewModel.communication)
    }

    override fun onResume() {
        super.onResume()
        // Immersive mode is reapplied on each resume, as well as on each focus change below.
        AdLifecycleHelper.applyImmersiveMode(this)
    }

    override fun onWindowFocusChanged(focus: Boolean) {
        super.onWindowFocusChanged(focus)
        // emit suspends, so it runs in a Main coroutine, in a scope that is not cancelled with the
        // activity.
        CoroutineScope(Dispatchers.Main).launch {
            AdLifecycleHelper.applyImmersiveMode(this@AdActivity)
            focusFlow.emit(focus)
        }
    }
}
