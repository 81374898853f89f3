package io.tormera.sdk

/** Listener interface for tracking ad lifecycle events during a show call. */
interface ShowListener : UserClaimedRewardListener {

    /**
     * Called when an ad is no longer being displayed to the user.
     *
     * If the ad fails to show, see [onShowFailed].
     *
     * @param reward The reward of the completed ad.
     */
    fun onShowCompleted(reward: TormeraReward)

    /** Called when a user skips an ad. */
    fun onShowSkipped()

    /**
     * Called if a critical ad error occurs that prevents the ad from being shown.
     *
     * @param error An error providing information about ad playback failure.
     */
    fun onShowFailed(error: ShowError)

    /** Called whenever an ad impression is registered. */
    fun onShowImpression(impressionId: String)

    /** Called on playback events of the ad. */
    fun onShowPlaybackEvent(event: PlaybackEvent)
}
