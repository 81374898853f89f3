/*
 * Three AdTrackers built on one ServerTracker. Each accepts a fixed set of event types and POSTs
 * the event to /name with install id and network type headers. The name is both the path and the
 * tracker name written into queued rows, which TrackerDispatcher matches to pick the sender, so
 * renaming a tracker changes both. An event type accepted by several trackers is queued once per
 * tracker. For example, impression gets one row for api and one for identity.
 */
package trackers

import core.RepositoryRegistry
import http.HttpClient
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent
import kotlinx.coroutines.CoroutineDispatcher
import provider.Dependencies
import support.Logger

/** Sends the events of [eventTypes] to the server's path named after the tracker. */
abstract class ServerTracker(
    name: String,
    private val eventTypes: Set<String>,
    private val idProvider: Dependencies,
    httpClient: HttpClient,
    repositories: RepositoryRegistry,
    logger: Logger,
    dispatcher: CoroutineDispatcher,
) : AdTracker(name, httpClient, repositories, logger, dispatcher) {
    override fun accepts(eventType: String) = eventType in eventTypes

    /**
     * Dependencies' storedIds and networkStatus must be set before any send; otherwise the
     * lateinit read throws, and TrackerDispatcher reports the event as not sent, so it stays
     * queued.
     */
    override suspend fun send(event: StorableAdvertisingEvent) =
        post("/$name", event, mapOf("X-Install-Id" to idProvider.storedIds.id(), "X-Network" to idProvider.networkStatus.type()))
}

/**
 * Only impression events go to /identity.
 */
class IdentityTracker(idProvider: Dependencies, httpClient: HttpClient, repositories: RepositoryRegistry, logger: Logger, dispatcher: CoroutineDispatcher) :
    ServerTracker("identity", setOf("impression"), idProvider, httpClient, repositories, logger, dispatcher)

/**
 * Skip and the three reward events go to /report.
 */
class ReportTracker(idProvider: Dependencies, httpClient: HttpClient, repositories: RepositoryRegistry, logger: Logger, dispatcher: CoroutineDispatcher) :
    ServerTracker("report", setOf("skip", "adReward", "rewardClick", "rewardImpression"), idProvider, httpClient, repositories, logger, dispatcher)

/**
 * The five video progress events go to /metrics.
 */
class MetricsTracker(idProvider: Dependencies, httpClient: HttpClient, repositories: RepositoryRegistry, logger: Logger, dispatcher: CoroutineDispatcher) :
    ServerTracker("metrics", setOf("videoStart", "video1stQuartile", "videoMidpoint", "video3rdQuartile", "videoEnd"), idProvider, httpClient, repositories, logger, dispatcher)
