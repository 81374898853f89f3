/*
 * Keeps one constant key string inside a nested holder object.
 */
package o

class NetworkStates {
    object NetworkStateHolder {
        const val networkStatusKey = "network_status"
    }
}
