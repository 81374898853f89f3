package e0

import monitors.NetworkMonitor

/** Keeps the ad screen's state in step with the connection. */
internal class AdEventListener(private val viewModel: AdViewModel) : (NetworkMonitor.Connection) -> Unit {
    override fun invoke(connection: NetworkMonitor.Connection) {
        viewModel.logger.debug("network available = ${connection.isAvailable}")
        viewModel.online.value = connection.isAvailable
    }
}
