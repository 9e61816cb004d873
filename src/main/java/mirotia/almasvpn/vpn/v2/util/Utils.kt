package mirotia.almasvpn.vpn.v2.util

import android.content.Context
import java.util.Base64

object Utils {

    /**
     * Decodes Base64 text, standard or URL-safe, with or without padding; line breaks are
     * ignored. Text that is not Base64, or does not decode to UTF-8, gives "".
     */
    fun decode(text: String): String {
        val compact = text.filterNot { it.isWhitespace() }
            .replace('-', '+').replace('_', '/').trimEnd('=')
        if (compact.isEmpty()) {
            return ""
        }
        val padded = compact + "=".repeat((4 - compact.length % 4) % 4)
        return try {
            val bytes = Base64.getDecoder().decode(padded)
            Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(bytes)).toString()
        } catch (e: Exception) {
            ""
        }
    }

    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, 4, "")
    }
}
