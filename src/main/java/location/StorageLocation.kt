/*
 * Wraps a path string as the root File of a storage location.
 */
package location

import java.io.File

class StorageLocation(path: String) {
    val root = File(path)
}
