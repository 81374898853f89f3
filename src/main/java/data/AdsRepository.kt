/*
 * Reads and saves the ads kept on the device, running each DAO call on the given dispatcher so
 * callers can suspend from any thread; saving logs the ids first.
 */
package data

import dao.AdvertisingDao
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import support.Logger

class AdsRepository(private val dao: AdvertisingDao, private val logger: Logger, private val dispatcher: CoroutineDispatcher) {
    suspend fun all(): List<StorableAdvertising> = withContext(dispatcher) { dao.getAll() }

    suspend fun save(ads: List<StorableAdvertising>) = withContext(dispatcher) {
        logger.d("save ${ads.map { it.id }}")
        dao.upsert(ads)
    }
}
