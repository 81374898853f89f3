package provider

import com.google.gson.Gson
import common.KeyValueStorage

/** The remote settings of the last manifest; null until one brings them. */
class ConfigProvider(private val storage: KeyValueStorage) {
    class Settings(
        val timeoutEnabled: Boolean?,
        val timeoutSeconds: Int?,
        val claimRewardEnabled: Boolean?,
        val claimTimeoutSeconds: Int?,
        val autoCloseEnabled: Boolean?,
        val autoCloseDelaySeconds: Int?,
    )

    fun settings(): Settings? = storage.getString(KeyValueStorage.SETTINGS)?.let { Gson().fromJson(it, Settings::class.java) }
}
