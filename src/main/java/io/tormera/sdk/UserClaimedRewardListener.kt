package io.tormera.sdk

interface UserClaimedRewardListener {
    /** Called when the user's reward is claimed. */
    fun onUserClaimedReward(reward: TormeraReward)
}
