// Stand-in for OpenCore, the app's native decryptor of downloaded configs. It cannot be had here,
// so c() hands the bytes back as they are.
package mirotia.almasvpn.vpn.v2.util

import android.content.Context

class OpenCore {
    fun c(data: ByteArray, time: Long, mode: Int, context: Context): ByteArray = data

    companion object {
        private val INSTANCE by lazy { OpenCore() }

        @JvmStatic
        fun getInstance(): OpenCore = INSTANCE
    }
}
