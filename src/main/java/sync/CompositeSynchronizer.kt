/*
 * Forwards start, stop and release to every listed synchronizer in list order.
 */
package sync

internal class CompositeSynchronizer(private val synchronizers: List<Synchronizer>) {
    fun start() = synchronizers.forEach { it.start() }

    fun stop() = synchronizers.forEach { it.stop() }

    fun release() = synchronizers.forEach { it.release() }
}
