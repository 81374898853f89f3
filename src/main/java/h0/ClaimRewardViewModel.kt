/*
 * Holds the claim screen's state: the rewards on screen, a flow that is either the remaining
 * rewards or Unavailable, and whether a claim succeeded. claim claims every reward off the main
 * thread within a timeout and reports each one to the listener. It then sets the remaining count
 * to zero; any failure or timeout sets Unavailable instead. communication and networkToken must be
 * set before use.
 */
package h0

import a0.CountdownTimer
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import common.Tags
import core.Reward
import d.ClaimCommunication
import data.SdkEvent
import i.RewardMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import monitors.Subscriptions
import support.Logger

internal class ClaimRewardViewModel : ViewModel() {
    sealed class ClaimRewardState {
        data class RemainingRewardsState(val remainingRewards: Int, val rewardName: String, val image: ImageBitmap?) : ClaimRewardState()

        object Unavailable : ClaimRewardState()
    }

    val logger = Logger(Tags.of(ClaimRewardViewModel::class.java))
    lateinit var communication: ClaimCommunication
    var claimEnabled = true
    var claimTimeoutMillis = 5000
    lateinit var networkToken: Subscriptions.Token
    var rewards: List<Reward> = emptyList()
    var autoCloseTimer: CountdownTimer? = null
    val states = MutableStateFlow<ClaimRewardState>(ClaimRewardState.Unavailable)
    val currentState get() = states.value
    val canAutoClose get() = currentState is ClaimRewardState.RemainingRewardsState
    @Volatile var claimed = false

    fun updateState(state: ClaimRewardState) {
        states.value = state
    }

    /** Records that the claim screen shows these rewards. */
    fun showRewards(rewards: List<Reward>, placement: String?) {
        val events = communication.repositories.events()
        // Records one event for each reward, tagged with its ad id and the placement, which may be
        // null.
        rewards.forEach { events.recordForAd(SdkEvent("reward_screen_shown"), null, it.payload.ad.id, mapOf("placement" to placement)) }
    }

    /** Claims every reward of the screen; a claim past the timeout leaves the screen unavailable. */
    fun claim() {
        // Only a successful claim sets claimed, so a failed or timed-out claim can be tried again.
        if (claimed) return
        if (!claimEnabled) return updateState(ClaimRewardState.Unavailable)
        viewModelScope.launch {
            runCatching {
                // With the default of 5000, a claim that takes longer than 5 s ends in onFailure
                // and the state becomes Unavailable; listeners are told only after every claim has
                // returned.
                withTimeout(claimTimeoutMillis.toLong()) {
                    val claimedRewards = withContext(Dispatchers.IO) { rewards.map { communication.reporter.claim(it) } }
                    claimedRewards.forEach { communication.listener.onUserClaimedReward(RewardMapper.map(it)) }
                }
            }.onSuccess {
                claimed = true
                (currentState as? ClaimRewardState.RemainingRewardsState)?.let { updateState(it.copy(remainingRewards = 0)) }
            }.onFailure {
                logger.d("claim failed: $it")
                updateState(ClaimRewardState.Unavailable)
            }
        }
    }
}
