package store

import common.KeyValueStorage
import core.RepositoryRegistry
import location.StorageLocation
import support.Logger

/** Makes the SDK's folder and notes where it is, so a moved app data folder shows in the log. */
class StorageManager(storage: KeyValueStorage, location: StorageLocation, repositories: RepositoryRegistry, logger: Logger) {
    init {
        location.root.mkdirs()
        val previous = storage.getString(KEY)
        if (previous != location.root.path) {
            logger.d("storage at ${location.root.path} (was $previous)")
            storage.putString(KEY, location.root.path)
        }
    }

    private companion object {
        const val KEY = "storage_path"
    }
}
