/*
 * Tells the app whether SDK initialization succeeded or failed.
 */
package io.tormera.sdk

interface InitializationListener {
    fun onInitialized()

    fun onInitializationFailed(error: InitError)
}
