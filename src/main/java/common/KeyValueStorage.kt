/*
 * A string key-value store; its companion names the keys used with it.
 */
package common

interface KeyValueStorage {
    fun getString(key: String): String?

    fun putString(key: String, value: String)

    companion object {
        const val INSTALL_ID = "install_id"
        const val SETTINGS = "settings"
    }
}
