/*
 * Writes debug and error lines to Logcat under one tag; log and debug only forward to d.
 */
package support

import android.util.Log

class Logger(private val tag: String) {
    fun d(message: String) {
        Log.d(tag, message)
    }

    fun e(error: Throwable) {
        // Uses the exception's simple class name when it has no message.
        Log.e(tag, error.message ?: error.javaClass.simpleName, error)
    }

    fun e(message: String) {
        Log.e(tag, message)
    }

    fun log(message: String) = d(message)

    fun debug(message: String) = d(message)

    /** Logs the name of the calling method. */
    fun debug() = d(Throwable().stackTrace[1].methodName)
}
