/*
 * A restartable one-shot timer: the wait runs on the IO dispatcher and only the callback hops to
 * the main one.
 */
package a0

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Runs [callback] on [mainDispatcher] once [durationMillis] have passed since the last [start]. */
class CountdownTimer(
    private val durationMillis: Long,
    private val mainDispatcher: CoroutineDispatcher,
    private val ioDispatcher: CoroutineDispatcher,
    private val callback: () -> Unit,
) {
    private var job: Job? = null

    fun start() {
        // Cancelling the previous job makes a second start restart the wait instead of adding
        // another callback.
        job?.cancel()
        job = CoroutineScope(ioDispatcher).launch {
            delay(durationMillis)
            withContext(mainDispatcher) { callback() }
        }
    }

    fun stop() {
        job?.cancel()
    }
}
