package mirotia.almasvpn.vpn.v2.dto

/**
 * One stored server. A VLESS one carries what its share link gives (user id, address, port and
 * the query options); a CUSTOM one carries its full v2ray config.
 */
data class ServerConfig(
    val configType: EConfigType,
    var subscriptionId: String = "",
    var remarks: String = "",
    var id: String = "",
    var address: String = "",
    var port: Int = 0,
    var options: Map<String, String> = emptyMap(),
    var fullConfig: V2rayConfig? = null
) {
    companion object {
        fun create(configType: EConfigType): ServerConfig = ServerConfig(configType)
    }

    /**
     * The proxy server to reach, as address to port, or null when the config has none.
     */
    fun proxyEndpoint(): Pair<String, Int>? {
        if (configType == EConfigType.CUSTOM) {
            val server = fullConfig?.firstServer() ?: return null
            return server.address!! to server.port!!
        }
        return if (address.isEmpty() || port !in 1..65535) null else address to port
    }
}
