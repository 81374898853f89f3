/*
 * Caches downloaded images as files under the name "images".
 */
package images

import cache.FileCache
import files.FileSystem
import support.Logger

class FileImageCache(fileSystem: FileSystem, logger: Logger) : FileCache(fileSystem, logger, "images")
