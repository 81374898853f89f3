/*
 * A Subscriptions base that logs each published value and the current observer count before
 * handing the value on to the observers.
 */
package observable

import monitors.Subscriptions
import support.Logger

abstract class NetworkTokenHolder<T>(protected val logger: Logger) : Subscriptions<T>() {
    override fun publish(value: T) {
        logger.d("publish $value to ${observers.size} observers")
        super.publish(value)
    }
}
