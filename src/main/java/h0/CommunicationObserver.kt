package h0

import d.ClaimCommunication
import monitors.NetworkMonitor

/** Losing the network makes the claim screen show that the rewards are unavailable. */
internal class CommunicationObserver(private val viewModel: ClaimRewardViewModel, private val communication: ClaimCommunication) :
    (NetworkMonitor.Connection) -> Unit {
    override fun invoke(connection: NetworkMonitor.Connection) {
        viewModel.logger.d("network of ${communication.id}: ${connection.isAvailable}")
        if (!connection.isAvailable) viewModel.updateState(ClaimRewardViewModel.ClaimRewardState.Unavailable)
    }
}
