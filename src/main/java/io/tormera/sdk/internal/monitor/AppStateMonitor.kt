package io.tormera.sdk.internal.monitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import observable.NetworkTokenHolder
import support.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Monitors app lifecycle state and notifies observers on foreground/background transitions.
 *
 * The [observing] flag uses an [AtomicBoolean] for simple synchronization.
 *
 * @param logger Logger of the published transitions.
 * @param dispatcher Coroutine dispatcher used to stop lifecycle observation.
 * @param lifecycleOwner Lifecycle source to observe (process or component lifecycle).
 */
internal class AppStateMonitor(
    logger: Logger,
    val dispatcher: CoroutineDispatcher,
    val lifecycleOwner: LifecycleOwner,
) : NetworkTokenHolder<AppStateMonitor.State>(logger), LifecycleEventObserver {

    /**
     * This gates notifications: while it is false, lifecycle events after the first start reach no
     * observer.
     */
    val observing = AtomicBoolean(false)
    var started = false
    /**
     * The next ON_START consumes this and resets it to OTHER. ON_STOP reads it without resetting,
     * so one reason tags both the BACKGROUND state and the following FOREGROUND state.
     */
    var pendingReason: State.Reason = State.Reason.OTHER

    /**
     * Register observation; the replayed ON_START counts as initialization.
     */
    fun startMonitoring() {
        CoroutineScope(dispatcher).launch {
            if (observing.getAndSet(true)) {
                return@launch
            }
            lifecycleOwner.lifecycle.addObserver(this@AppStateMonitor)
        }
    }

    /**
     * Unregister observation and reset the initial foreground state.
     */
    fun stopMonitoring() {
        // The method returns before removal runs on the dispatcher.
        CoroutineScope(dispatcher).launch {
            // getAndSet makes repeated calls remove the observer and reset started only once.
            if (!observing.getAndSet(false)) {
                return@launch
            }
            // Re-adding the observer replays ON_START, which must again count as initialization.
            started = false
            lifecycleOwner.lifecycle.removeObserver(this@AppStateMonitor)
        }
    }

    /**
     * Handle lifecycle start and stop events and notify observers of the transition.
     *
     * The first start event is treated as initialization and does not trigger observers.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // The reason is consumed even when the event is then ignored, so a stale reason
                // never tags a later transition.
                val reason = pendingReason
                pendingReason = State.Reason.OTHER

                val state = State(State.Type.FOREGROUND, reason)

                // The first ON_START is initialization, not a transition; it is replayed when the
                // observer is added to a started lifecycle.
                if (!started) {
                    started = true
                    return
                }

                if (!observing.get()) {
                    return
                }

                for ((_, observer) in observers) {
                    observer(state)
                }
            }

            Lifecycle.Event.ON_STOP -> {
                if (!observing.get()) {
                    return
                }

                val state = State(State.Type.BACKGROUND, pendingReason)

                for ((_, observer) in observers) {
                    observer(state)
                }
            }

            else -> Unit
        }
    }

    /**
     * Data describing an app lifecycle state and the reason for the last transition.
     */
    data class State(val type: Type, val reason: Reason) {

        /**
         * High-level lifecycle state.
         */
        enum class Type {
            /** The app has come to the foreground. */
            FOREGROUND,

            /** The app has moved to the background. */
            BACKGROUND,
        }

        /**
         * Reason associated with the most recent lifecycle transition.
         */
        enum class Reason {
            /** The transition was caused by an app sheet. */
            APP_SHEET,

            /** The state change was initiated by another source. */
            OTHER,
        }
    }
}
