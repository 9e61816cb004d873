package mirotia.almasvpn.vpn.v2.service

import android.content.Context
import android.content.Intent

object V2RayServiceManager {

    /**
     * Starts the VPN service, which connects to the selected server and answers 31, or 32 when
     * there is no usable selection.
     */
    fun startV2Ray(context: Context) {
        context.startService(Intent(context.applicationContext, V2RayVpnService::class.java))
    }
}
