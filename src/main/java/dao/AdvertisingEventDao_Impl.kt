/*
 * Keeps ad events in one table, one column per field, through the shared write and readAll
 * helpers.
 */
package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import io.tormera.sdk.internal.storage.database.StorableAdvertisingEvent

class AdvertisingEventDao_Impl(private val db: RoomDatabase) : AdvertisingEventDao {
    /**
     * With CONFLICT_REPLACE, a conflicting row, such as one with the same key, is replaced by the
     * new event.
     */
    override fun insert(event: StorableAdvertisingEvent) = db.write {
        insert("StorableAdvertisingEvent", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("id", event.id)
            put("adId", event.adId)
            put("timestamp", event.timestamp)
            put("eventType", event.eventType)
            put("tracker", event.tracker)
            put("payload", event.payload)
            put("sessionId", event.sessionId)
            put("cookieId", event.cookieId)
        })
    }

    /**
     * Read in rowid order, so events come back in the order they were inserted.
     */
    override fun getAll() = db.readAll("SELECT * FROM `StorableAdvertisingEvent` ORDER BY rowid") {
        StorableAdvertisingEvent(
            str("id"), str("adId"), long("timestamp"), str("eventType"), str("tracker"), str("payload"), str("sessionId"), str("cookieId"),
        )
    }

    /**
     * Deleting an id that is not stored changes nothing and does not throw.
     */
    override fun delete(id: String) = db.write { delete("StorableAdvertisingEvent", "`id` = ?", arrayOf(id)) }
}
