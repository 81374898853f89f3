/*
 * Makes CommunicationRegistry reachable under a second name, intentParser.
 */
package d

internal object CommunicationHelper {
    val intentParser = CommunicationRegistry
}
