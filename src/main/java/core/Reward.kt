package core

import io.tormera.sdk.internal.storage.database.StorableAdvertising

/** A reward granted for [payload]'s ad, claimed or waiting for the claim screen. */
data class Reward(val id: String, val claimed: Boolean, val timestamp: Long, val payload: Payload) {
    data class Payload(val ad: StorableAdvertising, val rewardData: RewardData)

    data class RewardData(val title: String, val imageUrl: String?)
}
