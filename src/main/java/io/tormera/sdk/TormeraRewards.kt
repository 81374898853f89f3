package io.tormera.sdk

/**
 * Represents a snapshot of the player's reward status.
 *
 * This class separates rewards into those that have been claimed by the user and those that are
 * available to claim.
 *
 * @property claimed  List of identifiers for rewards that have already been successfully claimed.
 * @property unclaimed List of identifiers for rewards that are granted but not yet claimed.
 */
data class TormeraRewards(
    val claimed: List<String>,
    val unclaimed: List<String>,
)
