/*
 * Pairs a stored server config with its guid.
 */
package mirotia.almasvpn.vpn.v2.dto

data class ServersCache(val guid: String, val config: ServerConfig)
