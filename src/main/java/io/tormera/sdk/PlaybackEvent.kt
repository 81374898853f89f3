package io.tormera.sdk

/** A milestone of the ad's video; [tracker] names the ad's tracker URL for it. */
enum class PlaybackEvent(private val raw: String, internal val tracker: String) {
    START("start", "videoStart"),
    FIRST_QUARTILE("firstQuartile", "video1stQuartile"),
    MIDPOINT("midpoint", "videoMidpoint"),
    THIRD_QUARTILE("thirdQuartile", "video3rdQuartile"),
    END("end", "videoEnd");

    fun raw() = raw
}
