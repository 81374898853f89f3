/*
 * Keeps analytic events in one table, one column per field, and replaces a conflicting row on
 * insert.
 */
package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import io.tormera.sdk.internal.storage.database.StorableAnalyticEvent

class AnalyticEventDao_Impl(private val db: RoomDatabase) : AnalyticEventDao {
    override fun insert(event: StorableAnalyticEvent) = db.write {
        insert("StorableAnalyticEvent", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("id", event.id)
            put("name", event.name)
            put("timestamp", event.timestamp)
            put("sessionId", event.sessionId)
            put("cookieId", event.cookieId)
            put("payload", event.payload)
        })
    }

    /**
     * Reads every event in rowid order; each column goes through str or long, which throw when a
     * column is missing.
     */
    override fun getAll() = db.readAll("SELECT * FROM `StorableAnalyticEvent` ORDER BY rowid") {
        StorableAnalyticEvent(str("id"), str("name"), long("timestamp"), str("sessionId"), str("cookieId"), str("payload"))
    }

    /**
     * The id is bound as an argument to the where clause rather than joined into the SQL.
     */
    override fun delete(id: String) = db.write { delete("StorableAnalyticEvent", "`id` = ?", arrayOf(id)) }
}
