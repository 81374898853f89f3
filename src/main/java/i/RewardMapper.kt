/*
 * Converts an internal reward to the public one, keeping only its id.
 */
package i

import core.Reward
import io.tormera.sdk.TormeraReward

object RewardMapper {
    fun map(reward: Reward) = TormeraReward(reward.id)
}
