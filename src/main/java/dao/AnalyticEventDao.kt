/*
 * Stores analytic events: insert one, read all back, delete one by id.
 */
package dao

import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent

interface AnalyticEventDao {
    fun insert(event: StorableAnalyticEvent)
    fun getAll(): List<StorableAnalyticEvent>
    fun delete(id: String)
}
