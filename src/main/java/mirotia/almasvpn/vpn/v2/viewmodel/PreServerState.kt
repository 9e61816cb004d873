/*
 * Four stages of a server search, ending connected or failed.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

enum class PreServerState {
    IDLE, FINDING, CONNECTED, FAILED
}
