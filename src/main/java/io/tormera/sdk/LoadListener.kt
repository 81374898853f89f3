/*
 * Tells the app that an ad loaded, or why loading failed.
 */
package io.tormera.sdk

interface LoadListener {
    fun onLoaded(ad: TormeraAd)

    fun onLoadFailed(error: LoadError)
}
