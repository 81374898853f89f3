/*
 * Gives access to the four stores: ads, events, analytics and the session config.
 */
package core

import data.AdsRepository
import data.AnalyticsRepository
import data.NetworkRegistry
import data.SessionConfig

interface RepositoryRegistry {
    fun ads(): AdsRepository

    fun events(): NetworkRegistry

    fun analytics(): AnalyticsRepository

    fun sessionConfigs(): SessionConfig
}
