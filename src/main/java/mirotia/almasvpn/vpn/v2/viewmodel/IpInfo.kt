/*
 * An IP address paired with a country, both kept as plain strings.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

data class IpInfo(val ip: String, val country: String)
