/*
 * The two network states that RewardsManager writes into the session config.
 */
package connectivity

enum class ConnectionMode { ONLINE, OFFLINE }
