package provider

import android.content.Context
import io.tormera.sdk.R

/** Holds the ad server's address, which the host app sets as the string resource tormera_server_url. */
class NetworkConfigHolder(context: Context) {
    init {
        serverUrl = context.getString(R.string.tormera_server_url).trimEnd('/')
    }

    companion object {
        @Volatile
        var serverUrl = ""
            private set
    }
}
