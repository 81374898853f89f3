/*
 * A granted reward, whether it was claimed, and its ad.
 */
package io.tormera.sdk.internal.storage.database

data class StorableReward(val id: String, val claimed: Boolean, val timestamp: Long, val advertising: String)
