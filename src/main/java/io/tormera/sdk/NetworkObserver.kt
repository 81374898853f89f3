/*
 * Lets the app receive changes of the device's network availability.
 */
package io.tormera.sdk

interface NetworkObserver {
    fun onNetworkChange(isAvailable: Boolean)
}
