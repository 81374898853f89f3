package e0

/** The ad's timeout: the video did not start in time, so the screen fails. */
internal class AdsCoroutine(private val viewModel: AdViewModel) {
    operator fun invoke() {
        viewModel.logger.debug("timeout")
        viewModel.errorEvent.value = true
    }
}
