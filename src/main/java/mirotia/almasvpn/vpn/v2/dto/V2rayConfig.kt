package mirotia.almasvpn.vpn.v2.dto

/**
 * The part of a v2ray JSON config the app reads: the outbounds, each with its servers under
 * settings.vnext (VMess/VLESS) or settings.servers (Shadowsocks, Trojan, ...).
 */
data class V2rayConfig(val outbounds: List<OutboundBean>? = null) {

    data class OutboundBean(val settings: OutSettingsBean? = null)

    data class OutSettingsBean(
        val vnext: List<ServerBean>? = null,
        val servers: List<ServerBean>? = null
    )

    data class ServerBean(val address: String? = null, val port: Int? = null)

    /**
     * The first outbound's first server, or null when it has no address or port.
     */
    fun firstServer(): ServerBean? {
        val settings = outbounds?.firstOrNull()?.settings ?: return null
        val server = (settings.vnext ?: settings.servers)?.firstOrNull() ?: return null
        return if (server.address.isNullOrEmpty() || server.port == null) null else server
    }
}
