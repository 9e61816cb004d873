package mirotia.almasvpn.vpn.v2.util

import android.net.Uri
import android.util.Log
import mirotia.almasvpn.vpn.v2.dto.EConfigType
import mirotia.almasvpn.vpn.v2.dto.ServerConfig

object AngConfigManager {

    /**
     * Stores each line of [text] that is a vless:// share link as a server of [subid] and returns
     * how many were stored; other lines are skipped. Without [append], the servers of [subid] are
     * removed first.
     */
    fun importBatchConfig(text: String?, subid: String, append: Boolean): Int {
        if (text.isNullOrBlank()) {
            return 0
        }
        if (!append) {
            MmkvManager.decodeServerList().forEach { guid ->
                if (MmkvManager.decodeServerConfig(guid)?.subscriptionId == subid) {
                    MmkvManager.removeServer(guid)
                }
            }
        }
        var count = 0
        text.lines().forEach { line ->
            val config = parseVless(line.trim()) ?: return@forEach
            config.subscriptionId = subid
            MmkvManager.encodeServerConfig("", config)
            count++
        }
        return count
    }

    /**
     * vless://id@host:port?query#remarks, where host may be an [IPv6] literal. Null when the line
     * is not such a link.
     */
    private fun parseVless(line: String): ServerConfig? {
        val scheme = EConfigType.VLESS.protocolScheme
        if (!line.startsWith(scheme, ignoreCase = true)) {
            return null
        }
        val link = line.substring(scheme.length)
        val main = link.substringBefore("#")
        val authority = main.substringBefore("?").trimEnd('/')
        val query = main.substringAfter("?", "")

        val id = authority.substringBeforeLast("@", "")
        val hostPort = authority.substringAfterLast("@")
        val host = if (hostPort.startsWith("[")) {
            hostPort.substringBefore("]").removePrefix("[")
        } else {
            hostPort.substringBeforeLast(":", "")
        }
        val port = hostPort.substringAfterLast(":").toIntOrNull()
        if (id.isEmpty() || host.isEmpty() || port == null || port !in 1..65535) {
            Log.d("AngConfigManager", "skipped a bad vless link")
            return null
        }

        val config = ServerConfig.create(EConfigType.VLESS)
        config.id = Uri.decode(id)
        config.address = host
        config.port = port
        config.remarks = Uri.decode(link.substringAfter("#", ""))
        config.options = query.split("&").filter { it.contains("=") }.associate {
            Uri.decode(it.substringBefore("=")) to Uri.decode(it.substringAfter("="))
        }
        return config
    }
}
