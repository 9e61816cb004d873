package feedback

import java.util.Base64

object Base64Compat {
    fun getDecoder(): Base64.Decoder = Base64.getDecoder()
}
