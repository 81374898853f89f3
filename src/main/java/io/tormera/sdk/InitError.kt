package io.tormera.sdk

import android.content.Context

/**
 * Represents an error that occurred during SDK initialization.
 *
 * Use the [type] parameter to identify the specific cause of the failure.
 *
 * @property type The specific cause of the initialization error.
 */
class InitError(val type: Type) : Exception() {

    /** Enumeration of possible error types during SDK initialization. */
    enum class Type(private val descriptionId: Int) {

        /** The provided API key is invalid. */
        INVALID_API_KEY(R.string.init_error_invalid_api_key),

        /** An internal SDK error occurred while attempting to initialize. */
        INTERNAL_ERROR(R.string.init_error_internal_error),
        /**
         * Entries store resource IDs, not text. The description is resolved through the given
         * Context on each call, so it follows that context's locale.
         */
        ;

        /** Returns the localized description of this error type. */
        fun description(context: Context): String =
            context.resources.getString(descriptionId)
    }
}
