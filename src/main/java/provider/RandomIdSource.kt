/*
 * Makes random UUID strings; sessionId is drawn once per instance.
 */
package provider

import java.util.UUID

class RandomIdSource {
    val sessionId = next()

    fun next(): String = UUID.randomUUID().toString()
}
