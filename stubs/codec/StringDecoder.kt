// Stand-in for the app's string decoder, which hides its own strings from a reader. It decodes
// nothing: each hidden string is handed back as it is, so it stays hidden.
package codec

object StringDecoder {
    fun decode(text: String): String = text
}
