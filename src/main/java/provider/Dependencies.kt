/*
 * A mutable holder of four services set after construction; reading any of them before it is
 * assigned throws.
 */
package provider

import device.NetworkStatus

class Dependencies {
    lateinit var storedIds: StoredIdSource
    lateinit var generatedIds: RandomIdSource
    lateinit var networkStatus: NetworkStatus
    lateinit var networkConfig: NetworkConfigHolder
}
