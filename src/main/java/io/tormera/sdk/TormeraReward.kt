package io.tormera.sdk

/** A reward granted for a completed ad. */
data class TormeraReward(val id: String)
