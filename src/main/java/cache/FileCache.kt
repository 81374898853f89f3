package cache

import files.FileSystem
import java.io.File
import support.Logger

/** Files kept under a folder of the SDK, named after the URL they came from. */
open class FileCache(fileSystem: FileSystem, private val logger: Logger, folder: String = "media") {
    private val dir = fileSystem.dir(folder)

    fun file(url: String): File =
        File(dir, Integer.toHexString(url.hashCode()) + "_" + url.substringAfterLast('/').substringBefore('?').takeLast(40))

    /** Deletes every file whose path is not in [keep]. */
    fun retain(keep: Set<String>) {
        dir.listFiles()?.filter { it.path !in keep }?.forEach {
            logger.d("delete ${it.name}")
            it.delete()
        }
    }
}
