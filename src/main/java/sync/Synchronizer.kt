/*
 * start subscribes to the breath monitor, stop disposes that subscription, and release cancels the
 * scope. A failing pass is only logged, and the next beat tries again.
 */
package sync

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import monitors.BreathMonitor
import monitors.Subscriptions
import support.Logger

/** Runs [sync] on each beat of the breath monitor, one run at a time. */
internal abstract class Synchronizer(
    private val breathMonitor: BreathMonitor,
    protected val logger: Logger,
    dispatcher: CoroutineDispatcher,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope; after release, later
     * launches never run.
     */
    private val scope = CoroutineScope(dispatcher + SupervisorJob())
    private val mutex = Mutex()
    private var token: Subscriptions.Token? = null

    protected abstract suspend fun sync()

    fun start() {
        token = breathMonitor.observe {
            scope.launch {
                // A beat that arrives during a running pass is dropped rather than queued behind
                // the lock.
                if (mutex.isLocked) return@launch
                mutex.withLock { runCatching { sync() }.onFailure { logger.d("sync failed: $it") } }
            }
        }
    }

    fun stop() {
        token?.dispose()
        token = null
    }

    fun release() = scope.cancel()
}
