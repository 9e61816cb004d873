/*
 * Measures how long a TCP connect takes, and lets another thread abort measurements still in
 * progress. Each tcping call keeps its socket in a shared synchronized list while it connects.
 * closeAllTcpSockets closes every socket in that list, so a blocked connect throws and its tcping
 * returns -1.
 */
package mirotia.almasvpn.vpn.v2.util

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

object SpeedtestUtil {
    private val tcpSockets = Collections.synchronizedList(mutableListOf<Socket>())

    /**
     * Time in ms to open a TCP connection to address:port, or -1 when it fails or times out.
     */
    fun tcping(address: String, port: Int, timeoutMs: Int): Long {
        val socket = Socket()
        tcpSockets.add(socket)
        return try {
            val start = System.currentTimeMillis()
            socket.connect(InetSocketAddress(address, port), timeoutMs)
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            Log.d("SpeedtestUtil", "tcping $address:$port failed: $e")
            -1
        } finally {
            tcpSockets.remove(socket)
            socket.close()
        }
    }

    fun closeAllTcpSockets() {
        // Iterating a synchronized list needs its lock held. Holding it here also keeps tcping
        // from adding or removing a socket mid-loop.
        synchronized(tcpSockets) {
            tcpSockets.forEach { it.close() }
            tcpSockets.clear()
        }
    }
}
