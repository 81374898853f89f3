/*
 * Gives access to the SDK's Room DAOs, one getter each: rewards, ads, ad events and analytic
 * events.
 */
package io.tormera.sdk.internal.storage.room

import androidx.room.RoomDatabase
import dao.AdvertisingDao
import dao.AdvertisingEventDao
import dao.AnalyticEventDao
import dao.RewardDao

abstract class TormeraDatabase : RoomDatabase() {
    abstract fun getRewardDao(): RewardDao
    abstract fun getAdvertisingDao(): AdvertisingDao
    abstract fun getAdvertisingEventDao(): AdvertisingEventDao
    abstract fun getAnalyticEventDao(): AnalyticEventDao
}
