/*
 * Screens get their SDK objects through a process-wide map. start stores the object under an id
 * and sends only that id in the intent, and the screen's lookup by intent reads it back.
 */
package d

import android.app.Activity
import android.content.Intent
import common.Tags
import java.util.concurrent.ConcurrentHashMap
import support.Logger

/** Hands a screen its communication: the intent carries only the id. */
internal object CommunicationRegistry {
    private const val EXTRA_ID = "io.tormera.sdk.communication"
    val logger = Logger(Tags.of(CommunicationRegistry::class.java))
    val communications = ConcurrentHashMap<String, Any>()

    fun start(activity: Activity, screen: Class<out Activity>, id: String, communication: Any) {
        logger.d("addCommunication - id = $id")
        // The entry is stored before the activity starts, so it already exists when the screen
        // looks it up.
        communications[id] = communication
        activity.startActivity(Intent(activity, screen).putExtra(EXTRA_ID, id))
    }

    fun fromIntent(intent: Intent): ClaimCommunication = lookup(intent)

    fun parse(intent: Intent): AdCommunication = lookup(intent)

    fun clear(communication: AdCommunication) {
        communications.remove(communication.id)
    }

    /**
     * A missing extra, an unknown id and an object of the other type all end in
     * IllegalStateException.
     */
    private inline fun <reified T> lookup(intent: Intent): T =
        intent.getStringExtra(EXTRA_ID)?.let { communications[it] } as? T
            ?: throw IllegalStateException("no communication in $intent")
}
