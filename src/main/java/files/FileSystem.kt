package files

import android.content.Context
import java.io.File
import support.Logger

/** The SDK's folder in the app's private files. */
class FileSystem(context: Context, private val logger: Logger) {
    val basePath: String = File(context.filesDir, "tormera").path

    fun dir(name: String): File = File(basePath, name).apply { if (mkdirs()) logger.d("created $path") }
}
