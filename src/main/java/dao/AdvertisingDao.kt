/*
 * Stores ads: upsert writes a list of them, and getAll reads them all back.
 */
package dao

import io.tormera.sdk.internal.storage.database.StorableAdvertising

interface AdvertisingDao {
    fun upsert(ads: List<StorableAdvertising>)
    fun getAll(): List<StorableAdvertising>
}
