/*
 * A queued tracker event for one ad, with its payload as a string.
 */
package io.tormera.sdk.internal.storage.database

data class StorableAdvertisingEvent(
    val id: String,
    val adId: String,
    val timestamp: Long,
    val eventType: String,
    val tracker: String,
    val payload: String,
    val sessionId: String,
    val cookieId: String,
)
