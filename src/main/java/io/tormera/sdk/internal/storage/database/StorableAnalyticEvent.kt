/*
 * A queued SDK analytics event with its payload as a string.
 */
package io.tormera.sdk.internal.storage.database

data class StorableAnalyticEvent(
    val id: String,
    val name: String,
    val timestamp: Long,
    val sessionId: String,
    val cookieId: String,
    val payload: String,
)
