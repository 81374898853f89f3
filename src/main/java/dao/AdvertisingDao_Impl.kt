/*
 * Maps ads to and from a flat SQLite table through Room's database with hand-written queries. Each
 * nested part of an ad, such as source or tracker, is spread over columns named with the part's
 * name as prefix, like sourcehigh or targetAppstoreId. values writes those columns and getAll
 * reads them back through Group, so both sides must use the same names. The helper functions at
 * the end are also used by the other DAOs of this package.
 */
package dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.internal.storage.database.StorableAdvertising.Asset
import io.tormera.sdk.internal.storage.database.StorableAdvertising.Auction
import io.tormera.sdk.internal.storage.database.StorableAdvertising.Config
import io.tormera.sdk.internal.storage.database.StorableAdvertising.Source
import io.tormera.sdk.internal.storage.database.StorableAdvertising.Target
import io.tormera.sdk.internal.storage.database.StorableAdvertising.Tracker

class AdvertisingDao_Impl(private val db: RoomDatabase) : AdvertisingDao {
    /**
     * All ads go in one transaction, so if a write throws, none of the list is kept.
     * CONFLICT_REPLACE removes a row that conflicts with the new one, such as one with the same
     * key, and inserts the new row in its place.
     */
    override fun upsert(ads: List<StorableAdvertising>) = db.write {
        ads.forEach { insert("StorableAdvertising", SQLiteDatabase.CONFLICT_REPLACE, values(it)) }
    }

    /**
     * Rows come back in rowid order, which follows insertion; since a replace inserts a new row,
     * an upserted ad can move to the end.
     */
    override fun getAll() = db.readAll("SELECT * FROM `StorableAdvertising` ORDER BY rowid") {
        StorableAdvertising(
            id = str("id"),
            type = str("type"),
            contentType = str("contentType"),
            duration = long("duration"),
            campaignId = opt("campaignId", Cursor::getString),
            isOutdated = long("isOutdated") != 0L,
            source = group("source") { Source(str("high"), str("mid"), str("low")) },
            tracker = group("tracker") {
                Tracker(
                    str("impression"), str("rewardClick"), str("rewardImpression"), str("skip"), str("adReward"),
                    str("videoStart"), str("video1stQuartile"), str("videoMidpoint"), str("video3rdQuartile"), str("videoEnd"),
                )
            },
            config = group("config") {
                // Each field is read with the Cursor getter for its type, and a NULL column gives
                // a null field rather than 0.
                Config(
                    get("cpi", Cursor::getDouble), bool("audioMuted"), get("skipcountdown", Cursor::getInt),
                    get("skipdelay", Cursor::getInt), bool("promptplayback"), bool("promptdismiss"),
                )
            },
            auction = group("auction") { Auction(get("bidCpi", Cursor::getDouble), get("bidCpm", Cursor::getLong), str("platform")) },
            target = group("target") { Target(str("AppstoreId"), str("AppiconUrl"), str("AppstoreName")) },
            asset = group("asset") { Asset(bool("isMissing"), str("contentPath"), str("assetPath")) },
        )
    }

    /**
     * A missing nested part writes NULL into each of its columns, which getAll turns back into a
     * null part.
     */
    private fun values(ad: StorableAdvertising) = ContentValues().apply {
        put("id", ad.id)
        put("type", ad.type)
        put("contentType", ad.contentType)
        put("duration", ad.duration)
        put("campaignId", ad.campaignId)
        put("isOutdated", ad.isOutdated.toInt())
        put("sourcehigh", ad.source?.high)
        put("sourcemid", ad.source?.mid)
        put("sourcelow", ad.source?.low)
        put("trackerimpression", ad.tracker?.impression)
        put("trackerrewardClick", ad.tracker?.rewardClick)
        put("trackerrewardImpression", ad.tracker?.rewardImpression)
        put("trackerskip", ad.tracker?.skip)
        put("trackeradReward", ad.tracker?.adReward)
        put("trackervideoStart", ad.tracker?.videoStart)
        put("trackervideo1stQuartile", ad.tracker?.video1stQuartile)
        put("trackervideoMidpoint", ad.tracker?.videoMidpoint)
        put("trackervideo3rdQuartile", ad.tracker?.video3rdQuartile)
        put("trackervideoEnd", ad.tracker?.videoEnd)
        put("configcpi", ad.config?.cpi)
        put("configaudioMuted", ad.config?.audioMuted.toInt())
        put("configskipcountdown", ad.config?.skipcountdown)
        put("configskipdelay", ad.config?.skipdelay)
        put("configpromptplayback", ad.config?.promptplayback.toInt())
        put("configpromptdismiss", ad.config?.promptdismiss.toInt())
        put("auctionbidCpi", ad.auction?.bidCpi)
        put("auctionbidCpm", ad.auction?.bidCpm)
        put("auctionplatform", ad.auction?.platform)
        put("targetAppstoreId", ad.target?.appstoreId)
        put("targetAppiconUrl", ad.target?.appiconUrl)
        put("targetAppstoreName", ad.target?.appstoreName)
        put("assetisMissing", ad.asset?.isMissing.toInt())
        put("assetcontentPath", ad.asset?.contentPath)
        put("assetassetPath", ad.asset?.assetPath)
    }

    // Reads columns named prefix + field; the group is null when every column it read was NULL, as for Room's nullable @Embedded.
    private class Group(private val c: Cursor, private val prefix: String) {
        var present = false
        fun <T : Any> get(name: String, read: Cursor.(Int) -> T): T? = c.opt(prefix + name, read)?.also { present = true }
        fun str(name: String) = get(name, Cursor::getString)
        fun bool(name: String) = get(name) { getLong(it) != 0L }
    }

    /**
     * make builds the part even from all-NULL columns, and takeIf then drops it. For example, only
     * assetcontentPath set gives Asset(null, path, null), and nothing set gives null.
     */
    private fun <T> Cursor.group(prefix: String, make: Group.() -> T): T? = Group(this, prefix).run { make().takeIf { present } }

    private fun Boolean?.toInt() = this?.let { if (it) 1 else 0 }
}

/**
 * Runs the block inside Room's transaction on the writable database; if the block throws, the
 * transaction is rolled back.
 */
internal fun RoomDatabase.write(block: SupportSQLiteDatabase.() -> Unit) = runInTransaction(Runnable { openHelper.writableDatabase.block() })

/**
 * use closes the cursor even when a row mapper throws; moveToNext starts before the first row, so
 * an empty table gives an empty list.
 */
internal fun <T> RoomDatabase.readAll(sql: String, row: Cursor.() -> T): List<T> =
    query(SimpleSQLiteQuery(sql)).use { c -> buildList { while (c.moveToNext()) add(c.row()) } }

/**
 * A column missing from the result throws IllegalArgumentException through getColumnIndexOrThrow,
 * for str, long and opt alike.
 */
internal fun Cursor.str(col: String): String = getString(getColumnIndexOrThrow(col))

internal fun Cursor.long(col: String) = getLong(getColumnIndexOrThrow(col))

/**
 * Checks isNull first, so a NULL column gives null instead of the getter's default.
 */
internal fun <T : Any> Cursor.opt(col: String, read: Cursor.(Int) -> T): T? =
    getColumnIndexOrThrow(col).let { if (isNull(it)) null else read(it) }
