package g0

import i.RewardMapper
import kotlinx.coroutines.withContext

/** Finishes an offline show: a completed ad's reward is kept unclaimed, then the show completes. */
internal class CompletionCoroutine(private val completionHandler: CompletionHandler) {
    suspend operator fun invoke() {
        if (!completionHandler.handled) return
        val reward = RewardMapper.map(completionHandler.grantUnclaimed())
        completionHandler.release()
        withContext(completionHandler.mainDispatcher) { completionHandler.listener.onShowCompleted(reward) }
    }
}
