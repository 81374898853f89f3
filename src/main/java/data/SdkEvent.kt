/*
 * Names the SDK's analytics events; the nested objects hold fixed events, and the failure
 * factories put their reason into the payload under "reason".
 */
package data

/** An SDK event for the analytics upload. */
class SdkEvent(val name: String, val payload: Map<String, Any?> = emptyMap()) {
    object Init {
        val success = SdkEvent("initialize_success")
    }

    object Load {
        val success = SdkEvent("load_success")
    }

    object Claim {
        fun failed(reason: String) = SdkEvent("claim_failed", mapOf("reason" to reason))
    }

    object Show {
        fun failed(reason: String) = SdkEvent("show_failed", mapOf("reason" to reason))
    }
}
