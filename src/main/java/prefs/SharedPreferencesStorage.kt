/*
 * Key-value storage over Android SharedPreferences. An absent key reads as null, and each write
 * logs only the key and saves through apply() without waiting.
 */
package prefs

import android.content.SharedPreferences
import common.KeyValueStorage
import support.Logger

class SharedPreferencesStorage(private val preferences: SharedPreferences, private val logger: Logger) : KeyValueStorage {
    override fun getString(key: String): String? = preferences.getString(key, null)

    override fun putString(key: String, value: String) {
        logger.d("put $key")
        preferences.edit().putString(key, value).apply()
    }
}
