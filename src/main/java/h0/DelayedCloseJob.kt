package h0

import android.app.Activity

/** Closes the claim screen once its rewards are claimed; until then it waits another round. */
internal class DelayedCloseJob(private val viewModel: ClaimRewardViewModel, private val host: RewardActivityHost, private val activity: Activity) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing) return
        if (viewModel.claimed) host.close() else viewModel.autoCloseTimer?.start()
    }
}
