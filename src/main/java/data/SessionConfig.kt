/*
 * Holds the session's flags in a concurrent map that any thread may set, and reads or upserts
 * stored rewards through the DAO on the given dispatcher.
 */
package data

import dao.RewardDao
import io.tormera.sdk.internal.storage.database.StorableReward
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import support.Logger

/** The session's stored rewards, and the session's flags by key. */
class SessionConfig(private val dao: RewardDao, private val logger: Logger, private val dispatcher: CoroutineDispatcher) {
    private val values = ConcurrentHashMap<String, Any>()

    fun set(key: String, value: Any) {
        logger.d("set $key = $value")
        // A repeated key replaces its earlier value.
        values[key] = value
    }

    suspend fun rewards(): List<StorableReward> = withContext(dispatcher) { dao.getAll() }

    suspend fun save(reward: StorableReward) = withContext(dispatcher) { dao.upsert(reward) }
}
