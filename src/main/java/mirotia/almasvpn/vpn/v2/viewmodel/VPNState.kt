/*
 * Four VPN connection states, declared as a plain enum.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

enum class VPNState {
    NOT_CONNECTED, CONNECTING, CONNECTED, CONNECTED_BEFORE
}
