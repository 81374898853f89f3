/*
 * Holds the four stores, which are assigned after construction; calling a getter before its field
 * is set throws UninitializedPropertyAccessException.
 */
package core

import data.AdsRepository
import data.AnalyticsRepository
import data.NetworkRegistry
import data.SessionConfig
import support.Logger

class Repositories(private val logger: Logger) : RepositoryRegistry {
    lateinit var ads: AdsRepository
    lateinit var events: NetworkRegistry
    lateinit var analytics: AnalyticsRepository
    lateinit var sessionConfig: SessionConfig

    override fun ads() = ads

    override fun events() = events

    override fun analytics() = analytics

    override fun sessionConfigs() = sessionConfig
}
