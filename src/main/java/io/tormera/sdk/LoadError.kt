package io.tormera.sdk

import android.content.Context

/**
 * Represents an error that occurred during the ad loading process in the SDK.
 *
 * Use the [type] parameter to identify the specific cause of the failure.
 *
 * @property type The specific cause of the loading error.
 */
class LoadError(val type: Type) : Exception() {

    /** Enumeration of possible error types during the ad loading process. */
    enum class Type(private val descriptionId: Int) {

        /** An unexpected internal SDK error occurred while processing the load request. */
        INTERNAL_ERROR(R.string.load_error_internal_error),

        /** The SDK has not been initialized. */
        NOT_INITIALIZED(R.string.load_error_not_initialized),

        /** No ad is currently available. */
        NO_AVAILABLE_AD(R.string.load_error_no_ad_available),

        /** The SDK failed to load the ad. */
        LOAD_FAIL(R.string.load_error_failure_to_load),
        /**
         * Only the resource ID is stored per entry, and the semicolon is required before the
         * member function below. Resolving through the passed Context on each call lets a locale
         * change give new text.
         */
        ;

        /** Returns the localized description of this error type. */
        fun description(context: Context): String =
            context.resources.getString(descriptionId)
    }
}
