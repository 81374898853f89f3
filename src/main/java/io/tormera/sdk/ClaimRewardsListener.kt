package io.tormera.sdk

/** Listener interface for events of the rewards screen. */
interface ClaimRewardsListener : UserClaimedRewardListener {

    /** Called when the user taps the store button in the reward screen. */
    fun onStoreClick()

    /**
     * Called when the reward screen fails to display.
     *
     * @param error An error providing information about reward screen failure.
     */
    fun onRewardScreenFailed(error: ClaimRewardError)

    /** Called when the reward screen is shown to the user. */
    fun onRewardScreenShown()

    /** Called when the reward screen is closed. */
    fun onRewardScreenClosed()
}
