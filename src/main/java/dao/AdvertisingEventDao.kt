/*
 * Stores ad events: insert one, read all back, delete one by id.
 */
package dao

import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent

interface AdvertisingEventDao {
    fun insert(event: StorableAdvertisingEvent)
    fun getAll(): List<StorableAdvertisingEvent>
    fun delete(id: String)
}
