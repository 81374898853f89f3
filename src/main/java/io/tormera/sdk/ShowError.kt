package io.tormera.sdk

import android.content.Context

/**
 * Represents an error that occurred during an ad display attempt in the SDK.
 *
 * Use the [type] parameter to identify the specific cause of the failure.
 *
 * @property type The specific cause of the ad showing error.
 */
class ShowError(val type: Type) : Exception() {

    /** Enumeration of possible error types during an ad showing attempt. */
    enum class Type(private val descriptionId: Int) {

        /** The SDK has not been initialized. */
        NOT_INITIALIZED(R.string.show_error_not_initialized),

        /** No ad is currently available. */
        NO_AD_AVAILABLE(R.string.show_error_no_ad_available),

        /** The ad has already been shown. */
        AD_ALREADY_SHOWN(R.string.show_error_ad_already_shown),

        /** An unexpected error occurred while the SDK was displaying the ad. */
        ERROR_WHILE_SHOWING(R.string.show_error_error_while_showing),

        /** Another ad is already showing. */
        ALREADY_SHOWING(R.string.show_error_already_showing),

        /** Showing the ad timed out. */
        TIMEOUT(R.string.show_error_timeout),

        /** A full-screen claim-rewards screen is currently showing. */
        CLAIM_REWARDS_SCREEN_SHOWING(R.string.show_error_claim_reward_screen_showing),

        /** An unexpected internal SDK error occurred while processing the request. */
        INTERNAL_ERROR(R.string.show_error_internal_error),
        /**
         * Every entry maps to its own string resource, so a new entry needs a matching R.string
         * resource or it will not compile. The text is resolved on each call through the given
         * Context, so it follows that context's locale.
         */
        ;

        /** Returns the localized description of this error type. */
        fun description(context: Context): String =
            context.resources.getString(descriptionId)
    }
}
