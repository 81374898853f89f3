package io.tormera.sdk

import android.content.Context

/**
 * Represents an error that occurred during the reward claiming process in the SDK.
 *
 * Use the [type] parameter to identify the specific cause of the failure.
 *
 * @property type The specific cause of the error.
 */
class ClaimRewardError(val type: Type) : Exception() {

    /** Enumeration of possible error types during the reward claiming process. */
    enum class Type(private val descriptionId: Int) {

        /** The SDK has not been initialized. */
        NOT_INITIALIZED(R.string.claim_rewards_error_not_initialized),

        /** No unclaimed rewards are currently available for the player. */
        NO_UNCLAIMED_REWARDS(R.string.claim_rewards_error_no_unclaimed_rewards),

        /** No network connection is available. */
        NO_CONNECTION(R.string.claim_rewards_error_no_connection),

        /** An ad is currently showing. */
        AD_SHOWING(R.string.claim_rewards_error_ad_showing),

        /** An unexpected internal SDK error occurred while processing the request. */
        INTERNAL_ERROR(R.string.claim_rewards_error_internal_error),
        /**
         * The semicolon ends the entry list so the enum can declare members. Each entry keeps only
         * a string resource ID, and the text is resolved on every call through the caller's
         * Context, so it follows that context's locale.
         */
        ;

        /** Returns the localized description of this error type. */
        fun description(context: Context): String =
            context.resources.getString(descriptionId)
    }
}
