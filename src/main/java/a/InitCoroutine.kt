package a

import common.Tags
import data.AdsRepository
import data.SessionConfig
import kotlinx.coroutines.CoroutineScope
import support.Logger

/**
 * Runs when a screen is started without its communication, as after a process restart: reports
 * what the stores still hold, which the next initialize picks up again.
 */
class InitCoroutine(private val adsRepository: AdsRepository, private val sessionConfig: SessionConfig? = null) {
    private val logger = Logger(Tags.of(InitCoroutine::class.java))

    suspend operator fun invoke() {
        val ads = adsRepository.all().count { !it.isOutdated }
        val unclaimed = sessionConfig?.rewards()?.count { !it.claimed }
        logger.d("restarted without a communication: $ads current ads, $unclaimed unclaimed rewards")
    }
}

fun ReportJob(sessionConfig: SessionConfig, adsRepository: AdsRepository): suspend CoroutineScope.() -> Unit =
    { InitCoroutine(adsRepository, sessionConfig).invoke() }
