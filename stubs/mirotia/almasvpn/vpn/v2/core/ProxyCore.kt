// Stand-in for the proxy core and tun device: the native v2ray core that carries the VPN's traffic
// cannot run on the JVM, so this only records which server it was started with.
package mirotia.almasvpn.vpn.v2.core

import mirotia.almasvpn.vpn.v2.dto.ServerConfig

class ProxyCore {
    private var config: ServerConfig? = null

    fun start(config: ServerConfig) {
        this.config = config
    }

    fun stop() {
        config = null
    }
}
