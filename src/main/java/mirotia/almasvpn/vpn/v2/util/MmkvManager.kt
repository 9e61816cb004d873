package mirotia.almasvpn.vpn.v2.util

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tencent.mmkv.MMKV
import mirotia.almasvpn.vpn.v2.dto.ServerConfig
import java.util.UUID

/**
 * The stored servers: their ordered guid list and the selection live in the "MAIN" store, each
 * server's config as JSON under its guid in the "SERVER_CONFIG" store.
 */
object MmkvManager {
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"

    val mainStorage: MMKV? by lazy {
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    }

    private val serverStorage: MMKV? by lazy {
        MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE)
    }

    private val gson = Gson()

    fun decodeServerList(): MutableList<String> {
        val json = mainStorage?.decodeString(KEY_ANG_CONFIGS)
        if (json.isNullOrBlank()) {
            return mutableListOf()
        }
        return gson.fromJson(json, Array<String>::class.java).toMutableList()
    }

    fun decodeServerConfig(guid: String): ServerConfig? {
        if (guid.isBlank()) {
            return null
        }
        val json = serverStorage?.decodeString(guid) ?: return null
        return try {
            gson.fromJson(json, ServerConfig::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    /**
     * An empty guid stores the config under a new one, appended to the list. The first server
     * stored while none is selected becomes the selected one.
     */
    fun encodeServerConfig(guid: String, config: ServerConfig): String {
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        serverStorage?.encode(key, gson.toJson(config))
        val serverList = decodeServerList()
        if (!serverList.contains(key)) {
            serverList.add(key)
            mainStorage?.encode(KEY_ANG_CONFIGS, gson.toJson(serverList))
        }
        if (mainStorage?.decodeString(KEY_SELECTED_SERVER).isNullOrBlank()) {
            mainStorage?.encode(KEY_SELECTED_SERVER, key)
        }
        return key
    }

    fun removeServer(guid: String) {
        if (guid.isBlank()) {
            return
        }
        if (mainStorage?.decodeString(KEY_SELECTED_SERVER) == guid) {
            mainStorage?.removeValueForKey(KEY_SELECTED_SERVER)
        }
        val serverList = decodeServerList()
        serverList.remove(guid)
        mainStorage?.encode(KEY_ANG_CONFIGS, gson.toJson(serverList))
        serverStorage?.removeValueForKey(guid)
    }

    fun removeAllServer() {
        mainStorage?.removeValueForKey(KEY_ANG_CONFIGS)
        mainStorage?.removeValueForKey(KEY_SELECTED_SERVER)
        serverStorage?.clearAll()
    }
}
