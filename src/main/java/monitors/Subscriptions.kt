package monitors

import java.util.concurrent.ConcurrentHashMap

/** Observers of values of type [T], each registered until its [Token] is disposed. */
open class Subscriptions<T> {
    val observers = ConcurrentHashMap<Token, (T) -> Unit>()

    open fun observe(observer: (T) -> Unit): Token = Token(this).also { observers[it] = observer }

    protected open fun publish(value: T) {
        for ((_, observer) in observers) {
            observer(value)
        }
    }

    class Token(private val owner: Subscriptions<*>) {
        fun dispose() {
            owner.observers.remove(this)
        }
    }
}
