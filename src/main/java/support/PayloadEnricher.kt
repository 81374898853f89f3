package support

import com.google.gson.Gson
import common.KeyValueStorage
import monitors.NetworkMonitor

/** Adds the SDK version and the connection state to an event payload and serialises it. */
class PayloadEnricher(
    private val monitor: NetworkMonitor,
    private val storage: KeyValueStorage,
    private val version: String,
) {
    fun enrich(payload: Map<String, Any?>): String =
        Gson().toJson(payload.filterValues { it != null } + mapOf(
            "sdkVersion" to version,
            "online" to monitor.networkState().isAvailable,
            "installId" to storage.getString(KeyValueStorage.INSTALL_ID),
        ))
}
