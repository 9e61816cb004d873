package config

/**
 * Turns a server entry of the server list into the bytes that OpenCore decrypts.
 */
class ConfigCodec private constructor() {
    fun encode(config: String): ByteArray = config.toByteArray(Charsets.UTF_8)

    companion object {
        private val INSTANCE = ConfigCodec()

        fun instance(): ConfigCodec = INSTANCE
    }
}
