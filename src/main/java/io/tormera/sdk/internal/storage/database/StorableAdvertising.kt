/*
 * Describes a stored ad, with nested records for its video sources, tracker URLs, playback config,
 * auction, app target and cached asset.
 */
package io.tormera.sdk.internal.storage.database

data class StorableAdvertising(
    val id: String,
    val type: String,
    val contentType: String,
    val duration: Long,
    val campaignId: String?,
    val isOutdated: Boolean,
    val source: Source?,
    val tracker: Tracker?,
    val config: Config?,
    val auction: Auction?,
    val target: Target?,
    val asset: Asset?,
) {
    data class Source(val high: String?, val mid: String?, val low: String?)

    /**
     * The field names match the event names passed to the tracker, such as "impression", "skip"
     * and the tracker values of PlaybackEvent.
     */
    data class Tracker(
        val impression: String?,
        val rewardClick: String?,
        val rewardImpression: String?,
        val skip: String?,
        val adReward: String?,
        val videoStart: String?,
        val video1stQuartile: String?,
        val videoMidpoint: String?,
        val video3rdQuartile: String?,
        val videoEnd: String?,
    )

    /**
     * skipdelay is in seconds, since canSkip multiplies it by 1000; audioMuted set to true
     * silences the player.
     */
    data class Config(
        val cpi: Double?,
        val audioMuted: Boolean?,
        val skipcountdown: Int?,
        val skipdelay: Int?,
        val promptplayback: Boolean?,
        val promptdismiss: Boolean?,
    )

    data class Auction(val bidCpi: Double?, val bidCpm: Long?, val platform: String?)

    data class Target(val appstoreId: String?, val appiconUrl: String?, val appstoreName: String?)

    data class Asset(val isMissing: Boolean?, val contentPath: String?, val assetPath: String?)
}
