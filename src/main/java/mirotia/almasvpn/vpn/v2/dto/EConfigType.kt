package mirotia.almasvpn.vpn.v2.dto

/**
 * The kinds of stored server. VLESS comes from a share link, CUSTOM from a full v2ray JSON config.
 */
enum class EConfigType(val protocolScheme: String) {
    VLESS("vless://"),
    CUSTOM("")
}
