/*
 * Exposes the coroutine Main dispatcher as a property and the IO dispatcher through a call.
 */
package support

import kotlinx.coroutines.Dispatchers

class DispatcherProvider {
    val main = Dispatchers.Main

    fun io() = Dispatchers.IO
}
