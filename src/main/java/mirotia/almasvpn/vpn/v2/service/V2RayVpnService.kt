/*
 * An Android VPN service that starts the proxy core for the server whose guid is stored under
 * SELECTED_SERVER, and reports back through MessageUtil broadcasts. onStartCommand reads the
 * selection, starts the core, posts the notification and registers a receiver for the service
 * action. stopCore undoes all of this; it runs on a stop message, when no usable server is found,
 * and in onDestroy. The endpoint field is set only after a successful start, and the server test
 * connects to it.
 */
package mirotia.almasvpn.vpn.v2.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.tencent.mmkv.MMKV
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.v2.core.ProxyCore
import mirotia.almasvpn.vpn.v2.util.MessageUtil
import mirotia.almasvpn.vpn.v2.util.MmkvManager
import mirotia.almasvpn.vpn.v2.util.SpeedtestUtil

/**
 * Runs the proxy core for the selected server. While running it answers the UI's messages:
 * 1 (running?) with 11, 6 (test the server) with 61 and content 1 or 0, 4 (stop) with 41.
 */
class V2RayVpnService : VpnService() {

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "vpn_service"
        private const val NOTIFICATION_ID = 1
        private const val TCPING_TIMEOUT_MS = 3000

        /**
         * Volatile so other threads see changes; only this class writes it, setting it true after
         * a start and false in stopCore.
         */
        @Volatile
        var running = false
            private set
    }

    private val core = ProxyCore()
    private var endpoint: Pair<String, Int>? = null
    private var receiverRegistered = false

    /**
     * Each message's int extra "key" picks the action; a missing key reads as 0 and, like any
     * unknown key, is ignored.
     */
    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                1 -> MessageUtil.sendMsg2UI(this@V2RayVpnService, 11, "")
                6 -> testServer()
                4 -> {
                    stopCore()
                    MessageUtil.sendMsg2UI(this@V2RayVpnService, 41, "")
                    stopSelf()
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // orEmpty turns a missing store or value into an empty guid rather than null.
        val guid = MmkvManager.mainStorage?.decodeString("SELECTED_SERVER").orEmpty()
        val config = MmkvManager.decodeServerConfig(guid)
        val server = config?.proxyEndpoint()
        // Either no config or no endpoint: any earlier run is cleaned up, 32 is reported, and the
        // service ends without being restarted.
        if (config == null || server == null) {
            Log.e("V2RayVpnService", "no usable server selected [$guid]")
            stopCore()
            MessageUtil.sendMsg2UI(this, 32, "")
            stopSelf()
            return START_NOT_STICKY
        }

        core.start(config)
        endpoint = server
        showNotification()
        // A repeated start command reuses the receiver registered by the first; the flag keeps it
        // from being registered twice.
        if (!receiverRegistered) {
            val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
            // From Android 13, a runtime receiver must state whether it is exported; this one is
            // not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(msgReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(msgReceiver, filter)
            }
            receiverRegistered = true
        }
        running = true
        MessageUtil.sendMsg2UI(this, 31, "")
        // START_STICKY asks the system to recreate the service if it is killed; the new start
        // reads the selection again.
        return START_STICKY
    }

    override fun onDestroy() {
        stopCore()
        super.onDestroy()
    }

    /**
     * TCP connect to the proxy server off the main thread; 61 carries 1 on success, 0 on failure.
     */
    private fun testServer() {
        val (address, port) = endpoint ?: return
        Thread {
            // A result below zero counts as failure, so e.g. -1 sends 0, while zero or more sends
            // 1.
            val ok = SpeedtestUtil.tcping(address, port, TCPING_TIMEOUT_MS) >= 0
            MessageUtil.sendMsg2UI(this, 61, if (ok) 1 else 0)
        }.start()
    }

    /**
     * Posts the ongoing notification titled with the app's name, unless the user chose to hide it
     * ("HIDE_NOT" in the "CACHE" store).
     */
    private fun showNotification() {
        val hide = MMKV.mmkvWithID("CACHE", MMKV.MULTI_PROCESS_MODE).decodeBool("HIDE_NOT", false)
        // When hidden, startForeground is never called, so the service runs without a foreground
        // notification.
        if (hide) {
            return
        }
        // Notification channels exist from Android 8; creating one that already exists is allowed
        // on each start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW
            )
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun stopCore() {
        core.stop()
        endpoint = null
        running = false
        // The flag keeps unregisterReceiver from throwing when stopCore runs twice, e.g. after a
        // stop message and then again in onDestroy.
        if (receiverRegistered) {
            unregisterReceiver(msgReceiver)
            receiverRegistered = false
        }
        // STOP_FOREGROUND_REMOVE exists from API 24; older versions take the boolean form, which
        // also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            @Suppress("DEPRECATION")
            stopForeground(true)
        }
    }
}
