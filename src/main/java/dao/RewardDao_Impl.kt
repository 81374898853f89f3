/*
 * Keeps rewards in one table, with the claimed flag stored as 1 or 0 and the ad as the JSON string
 * it arrives in.
 */
package dao

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import io.tormera.sdk.internal.storage.database.StorableReward

class RewardDao_Impl(private val db: RoomDatabase) : RewardDao {
    override fun upsert(reward: StorableReward) = db.write {
        insert("StorableReward", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("id", reward.id)
            put("claimed", if (reward.claimed) 1 else 0)
            put("timestamp", reward.timestamp)
            put("advertising", reward.advertising)
        })
    }

    override fun getAll() = db.readAll("SELECT * FROM `StorableReward` ORDER BY rowid") {
        // Any nonzero claimed value reads back as true.
        StorableReward(str("id"), long("claimed") != 0L, long("timestamp"), str("advertising"))
    }
}
