/*
 * Stores rewards: upsert writes one, and getAll reads them all back.
 */
package dao

import io.tormera.sdk.internal.storage.database.StorableReward

interface RewardDao {
    fun upsert(reward: StorableReward)
    fun getAll(): List<StorableReward>
}
