package mirotia.almasvpn.vpn.v2.util

import android.content.Context
import android.content.Intent
import mirotia.almasvpn.vpn.v2.service.V2RayVpnService
import java.io.Serializable

/**
 * Messages between the UI and the VPN service, as broadcasts kept inside the app's package. Each
 * carries its message number in "key" and a payload in "content".
 */
object MessageUtil {
    const val ACTION_SERVICE = "mirotia.almasvpn.vpn.v2.action.service"
    const val ACTION_ACTIVITY = "mirotia.almasvpn.vpn.v2.action.activity"

    /**
     * The service listens only while running, so a stopped service's answer to 1 (is it
     * running?) is given here: 12.
     */
    fun sendMsg2Service(ctx: Context, what: Int, content: String) {
        if (what == 1 && !V2RayVpnService.running) {
            sendMsg2UI(ctx, 12, "")
            return
        }
        send(ctx, ACTION_SERVICE, what, content)
    }

    fun sendMsg2UI(ctx: Context, what: Int, content: Serializable) {
        send(ctx, ACTION_ACTIVITY, what, content)
    }

    private fun send(ctx: Context, action: String, what: Int, content: Serializable) {
        val intent = Intent(action)
        intent.setPackage(ctx.packageName)
        intent.putExtra("key", what)
        intent.putExtra("content", content)
        ctx.sendBroadcast(intent)
    }
}
