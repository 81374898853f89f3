package provider

import common.KeyValueStorage
import java.util.UUID

/** The install's id, made once and kept in storage. */
class StoredIdSource(private val storage: KeyValueStorage) {
    @Synchronized
    fun id(): String = storage.getString(KeyValueStorage.INSTALL_ID)
        ?: UUID.randomUUID().toString().also { storage.putString(KeyValueStorage.INSTALL_ID, it) }
}
