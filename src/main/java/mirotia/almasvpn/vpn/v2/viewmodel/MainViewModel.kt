/*
 * Holds the main screen's VPN state and settings. startApplication loads the remote config and two
 * server lists (pre and normal), caches their raw texts and picks a server from each. When that
 * load fails it first looks up a backup address, then falls back to the cached texts.
 * startListenBroadcast registers mMsgReceiver, whose branches update isRunning, vpnState and
 * preServerState; on a failed check the receiver calls findNewServerAndConnect, which picks
 * another server and calls restartV2ray. setSelectedServer clears the stored servers before
 * importing the chosen config, and serversCache is serverList filtered by subscriptionId and
 * keywordFilter. Small flags and counters are kept in MMKV stores and SharedPreferences.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.feedback.ConfigPaths
import app.feedback.Result
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.tencent.mmkv.MMKV
import ads.AdPlacement
import mirotia.almasvpn.vpn.App
import mirotia.almasvpn.vpn.mainApp.api.Data
import mirotia.almasvpn.vpn.v2.dto.EConfigType
import mirotia.almasvpn.vpn.v2.dto.ServerConfig
import mirotia.almasvpn.vpn.v2.dto.ServersCache
import mirotia.almasvpn.vpn.v2.dto.V2rayConfig
import mirotia.almasvpn.vpn.v2.service.V2RayServiceManager
import mirotia.almasvpn.vpn.v2.util.AngConfigManager
import mirotia.almasvpn.vpn.v2.util.MessageUtil
import mirotia.almasvpn.vpn.v2.util.MmkvManager
import mirotia.almasvpn.vpn.v2.util.OpenCore
import mirotia.almasvpn.vpn.v2.util.SpeedtestUtil
import mirotia.almasvpn.vpn.v2.util.Utils
import codec.StringDecoder
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Base64
import java.util.Collections
import java.util.concurrent.TimeUnit

class MainViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val SHOW_TOAST = false
    }

    /**
     * Nullable store; swapServer writes the reordered serverList here under ANG_CONFIGS, and the
     * ?. call skips that write when the store is null.
     */
    private val mainStorage: MMKV? by lazy {
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * Holds the raw custom JSON for each guid, written by appendCustomConfigServer.
     */
    private val serverRawStorage: MMKV? by lazy {
        MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE)
    }

    private val settingsStorage: MMKV by lazy {
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * Holds the cache keys used in this class: the saved selection (CACHED_CONF), connection start
     * time, last fetched config and server texts, the open counter, and dialog and rating flags.
     */
    private val cacheStorage: MMKV by lazy {
        MMKV.mmkvWithID("CACHE", MMKV.MULTI_PROCESS_MODE)
    }

    private val gson by lazy {
        Gson()
    }


    /**
     * Guids of stored servers in stored order; reloadServerList replaces it from MmkvManager,
     * while removeServer and appendCustomConfigServer edit it in place.
     */
    var serverList: MutableList<String> = MmkvManager.decodeServerList()
    /**
     * Read once at construction. A non-empty value limits updateCache to servers with this
     * subscription id, and importBatchConfig uses it when no subid is passed.
     */
    var subscriptionId: String = settingsStorage.decodeString("cache_subscription_id", "")!!
    /**
     * Read once; when non-empty, updateCache keeps only servers whose remarks contain it, matched
     * case-sensitively.
     */
    val keywordFilter: String = settingsStorage.decodeString("cache_keyword_filter", "")!!
    /**
     * Filtered view of serverList built by updateCache; positions given to getPosition,
     * removeServer and swapServer index into this list, not serverList.
     */
    val serversCache = mutableListOf<ServersCache>()
    /**
     * The single pending restart. restartV2ray cancels any active one before launching a new one,
     * and a passed check (key 61, content 1) cancels it, which ends the 20 s retry.
     */
    private var restartJob: Job? = null

    val isRunning by lazy { MutableLiveData<Boolean>() }
    val updateListAction by lazy { MutableLiveData<Int>() }
    val vpnState by lazy { MutableLiveData<VPNState>() }
    val killOnClose by lazy { MutableLiveData<Boolean>() }
    val closeOnLeave by lazy { MutableLiveData<Boolean>() }
    val lib by lazy { OpenCore() }
    /**
     * Not tied to viewModelScope, so onCleared cancels its children by hand.
     */
    private val tcpingTestScope by lazy { CoroutineScope(Dispatchers.IO) }


    val fetchDataState by lazy { MutableLiveData<Result<Boolean>>() }
    val versionConfig by lazy { MutableLiveData<Data.VersionConfig?>() }
    val config by lazy { MutableLiveData<Data.Ad?>() }
    val servers by lazy { MutableLiveData<Data.ParsedServerConfig>() }
    val preServers by lazy { MutableLiveData<Data.ParsedServerConfig>() }
    val selectedServer by lazy { MutableLiveData<Data.StrConfig?>() }
    val selectedPreServer by lazy { MutableLiveData<Data.StrConfig?>() }
    val blackServer by lazy(BlackServerInit)
    val blackPreServer by lazy(BlackPreServerInit)
    val isFindingPreServer by lazy { MutableLiveData<Boolean>() }
    val isFoundGoodPreServer by lazy { MutableLiveData<Boolean>() }
    val backupURL by lazy { MutableLiveData<String?>() }
    /**
     * Counts pre-server attempts; findNewServerAndConnect raises it in FINDING state and the
     * receiver compares it with getPreServerTry.
     */
    val triedToPreServer by lazy { MutableLiveData(0) }
    val isUserFromIran by lazy { MutableLiveData<Result<Boolean>>() }
    /**
     * Switches both the receiver and restartV2ray between the pre-server search (FINDING) and the
     * normal connection path.
     */
    val preServerState by lazy { MutableLiveData(PreServerState.IDLE) }

    // Shared client used by fetchData
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()


    /**
     * Dispatches on the int extra "key". A missing key or null intent matches no branch, so
     * nothing changes.
     */
    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                // Marks running with CONNECTED_BEFORE, then reapplies the cached server so
                // selectedServer holds the one saved last.
                11 -> {
                    isRunning.value = true
                    vpnState.value = VPNState.CONNECTED_BEFORE
                    setSelectServerFromCache()
                }

                31 -> {
                    Logger.debug("service started --")
                    isRunning.value = true
                    testCurrentServerRealPing()

                    // During a pre-server search vpnState is left as it is.
                    if (preServerState.value != PreServerState.FINDING) {
                        vpnState.value = VPNState.CONNECTING
                    }

                }

                61 -> {
                    // Content 1 counts as a passed check. The pending restart retry is cancelled,
                    // and then either the pre-server search ends as CONNECTED, or the normal
                    // connection saves its start time and becomes CONNECTED.
                    if (intent.getIntExtra("content", 0) == 1) {
                        restartJob?.cancel()
                        if (preServerState.value == PreServerState.FINDING) {
                            Logger.debug("found a good pre server")
                            preServerState.value = PreServerState.CONNECTED
                        }else{
                            setConnectionStartTime()
                            vpnState.value = VPNState.CONNECTED
                        }

                    } else {
                        if (preServerState.value == PreServerState.FINDING) {
                            Logger.debug("try :${triedToPreServer.value}")
                            Logger.debug("try : ${getPreServerTry()}")

                            // A failed check during the search tries another pre server until the
                            // count reaches the limit. With no preRetry the limit is 5, so once
                            // the counter reaches 5 the next failure gives FAILED.
                            if (triedToPreServer.value!! >= getPreServerTry()) {
                                Logger.debug("could not conenct to pre srever, we skip this")
                                preServerState.value = PreServerState.FAILED
                            } else {
                                Logger.debug("try another pre server")
                                findNewServerAndConnect()
                            }

                        } else {
                            // Outside the search, every failed check switches to another normal
                            // server and restarts.
                            findNewServerAndConnect()
                        }
                    }
                }

                41 -> {
                    isRunning.value = false
                }

                32 -> {
                    Logger.error("failed to start v2 MSG_STATE_START_FAILURE")
                    isRunning.value = false
                }

                12 -> {
                    // Unlike keys 41 and 32, this branch also resets vpnState to NOT_CONNECTED.
                    isRunning.value = false
                    vpnState.value = VPNState.NOT_CONNECTED
                }
            }
        }
    }


    /**
     * Runs the blocking OkHttp call on the IO dispatcher. The body text is returned whatever the
     * HTTP status, a missing body gives an empty string, and network errors propagate to the
     * caller; use closes the response.
     */
    private suspend fun fetchData(url: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).build()
        httpClient.newCall(request).execute().use { response ->
            response.body?.string() ?: ""
        }
    }

    /**
     * Reads the JSON saved by setSelectedServer with saveCache true; with nothing cached gson
     * yields null and selectedServer stays null.
     */
    private fun setSelectServerFromCache() {
        selectedServer.value = gson.fromJson(
            cacheStorage.decodeString("CACHED_CONF"),
            Data.StrConfig::class.java
        )
        if (selectedServer.value != null) {
            Logger.debug("Connected before [${getConfigNameForButton(selectedServer.value!!)}]")
            // Re-imports the cached config and saves it to the cache again.
            setSelectedServer(selectedServer.value!!, true)
        }
    }


    /**
     * Imports one fixed vless URI into the current subscription through importBatchConfig.
     */
    fun addFakeServer() {
        importBatchConfig("vless://376b0ef4-a58c-4c00-ac18-87fe902625ba@1.1.1.1:8888?type=tcp&security=none#NONE")
    }

    /**
     * appends custom full config to the server list
     * @param server full custom config in string format (as JSON) - with custom URI
     */
    fun appendCustomConfigServer(server: String) {
        val config = ServerConfig.create(EConfigType.CUSTOM)
        val fullCustomConfig = Utils.decode(server.substringAfter("file://").substringBefore("#"))
        config.remarks = server.substringAfter("#")
        config.subscriptionId = subscriptionId
        config.fullConfig = Gson().fromJson(fullCustomConfig, V2rayConfig::class.java)

        // The returned guid keys the raw JSON in serverRawStorage and the new entries in
        // serverList and serversCache.
        val guid = MmkvManager.encodeServerConfig("", config)
        serverRawStorage?.encode(guid, fullCustomConfig)

        // Both lists are extended here, then reloadServerList rebuilds them from storage.
        serverList.add(guid)
        serversCache.add(ServersCache(guid, config))
        reloadServerList()
    }

    /**
     * Wraps the lookup result in Result.Empty; showToast only logs it.
     */
    fun checkLocation() {
        viewModelScope.launch {
            val isFromIran = checkUserFromIran()
            isUserFromIran.value = Result.Empty(isFromIran)
            showToast("Is user from iran : ${isUserFromIran.value}")
        }
    }

    /**
     * Any failure returns false: network errors, non-JSON text or a missing countryCode field. So
     * true means the lookup succeeded and reported IR.
     */
    suspend fun checkUserFromIran(): Boolean {
        try {

            // The query suffix is kept base64-encoded and decoded at run time before it is
            // appended.
            val url = "https://pro.ip-api.com/json" + String(
                Base64.getDecoder().decode("Lz9rZXk9SEVUNmk2TTlYaXVwU1g1"),
                Charsets.UTF_8
            )

            val jsonString = fetchData(url)

            val jsonElement = JsonParser.parseString(jsonString)
            val countryCode = jsonElement.asJsonObject.get("countryCode").asString

            return countryCode == "IR"
        } catch (e: Exception) {
            Logger.exception(e)
            return false
        }
    }

    /**
     * Unlike findNewServerAndConnect, this only selects and caches a server and does not restart
     * the service.
     */
    fun findNewServer() {

        viewModelScope.launch {
            // A MainFragment that the system restores finds no server list loaded.
            selectedServer.value = selectServer(servers.value ?: return@launch, blackServer)
            // saveCache true lets setSelectServerFromCache restore this choice later.
            setSelectedServer(selectedServer.value!!, true)
        }
    }

    /**
     * Normal mode picks a server outside blackServer, caches it and restarts. FINDING mode counts
     * the attempt and picks from preServers without caching, so the cached normal server is kept.
     */
    fun findNewServerAndConnect() {

        viewModelScope.launch {
            if (preServerState.value != PreServerState.FINDING) {
                selectedServer.value = selectServer(servers.value!!, blackServer)
                setSelectedServer(selectedServer.value!!, true)

                // 1000 ms pass between stopping and starting the service.
                restartV2ray(1000)
                Logger.debug("server changed")
            } else {
                // value?.plus(1) leaves a null counter null.
                triedToPreServer.apply {
                    value = value?.plus(
                        1
                    )
                }
                showToast("changing server db server tris : ${triedToPreServer.value} of ${getPreServerTry()}")

                selectedPreServer.value = selectServer(preServers.value!!, blackPreServer)
                setSelectedServer(selectedPreServer.value!!, false)
                restartV2ray(1000)
                Logger.debug("server changed")
            }

        }


    }

    /**
     * Each placement reads a fixed index: in the inter list, BeforeDisconnect is 0, AfterConnect
     * 1, Splash 2 and BeforeConnect 3; Rewarded reads index 0 of the rewarded list. getOrNull
     * gives null when the list is too short.
     */
    fun getAdPlacement(adPlacement: AdPlacement): Data.AdPlacement? {

        val result = when (adPlacement) {
            AdPlacement.BeforeConnect -> {
                versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(3)
            }

            AdPlacement.Splash -> {
                versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(2)
            }

            AdPlacement.AfterConnect -> {
                versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(1)
            }

            AdPlacement.BeforeDisconnect -> {
                versionConfig.value?.adService?.digitalTurbine?.inter?.getOrNull(0)
            }

            AdPlacement.Rewarded -> {
                versionConfig.value?.adService?.digitalTurbine?.rewarded?.getOrNull(0)
            }

        }
        // A placement is returned only when its switch is true; a missing placement or a false or
        // null switch gives null.
        return if (result?.switch == true) {
            result
        } else {
            null
        }
    }

    fun getConfigNameForButton(config: Data.StrConfig): String {
        return config.name + "・" + Uri.decode(config.decrypted?.substringAfterLast("#"))
    }

    /**
     * In seconds since epoch. With nothing stored, the default is the current time, so elapsed
     * time reads as zero.
     */
    fun getConnectionStartTime(): Long =
        cacheStorage.decodeLong("CONNECTION_TIME", System.currentTimeMillis() / 1000)

    /**
     * initWait is in seconds: 5 gives 5000 ms, and null gives 15000 ms.
     */
    fun getInitSDKWait(): Long {
        return if (config.value?.initWait != null) {
            config.value?.initWait!! * 1000L
        } else {
            15000
        }
    }

    /**
     * Returns the response's query field, or " --- " on any failure.
     */
    suspend fun getIp(): String {

        return try {
            val url = "http://www.ip-api.com/json"
            val jsonString = fetchData(url)

            val jsonElement = JsonParser.parseString(jsonString)
            jsonElement.asJsonObject.get("query").asString
        } catch (e: Exception) {
            " --- "
        }
    }

    /**
     * Pairs the query and country fields; any failure gives "..." for both.
     */
    suspend fun getIpInfo(): IpInfo {
        return try {
            val url = "http://www.ip-api.com/json"
            val jsonString = fetchData(url)

            val jsonElement = JsonParser.parseString(jsonString)
            IpInfo(
                jsonElement.asJsonObject.get("query").asString,
                jsonElement.asJsonObject.get("country").asString
            )
        } catch (e: Exception) {
            IpInfo("...", "...")
        }
    }

    fun getLastAlarm(): Long {
        return cacheStorage.decodeLong("last_alarm", 0)
    }

    /**
     * The counter is read twice, once for the log and once for the return value.
     */
    fun getOpenAppCount(): Int {
        Logger.debug("app open count ${cacheStorage.getInt("OPEN_APP_COUNT", 0)}")
        return cacheStorage.getInt("OPEN_APP_COUNT", 0)
    }

    /**
     * Returns the text after the last "#" in decrypted, or "ERROR" for a null config.
     */
    fun getParsedConfigName(strConfig: Data.StrConfig?): String {
        return if (strConfig != null) {
            strConfig.decrypted?.substringAfterLast("#")!!
        } else {
            "ERROR"
        }
    }

    /**
     * Linear search of serversCache; returns -1 when the guid is filtered out or absent.
     */
    fun getPosition(guid: String): Int {
        serversCache.forEachIndexed { index, it ->
            if (it.guid == guid) return index
        }
        return -1
    }

    /**
     * Uses preRetry from the matched version config, or 5 when it is unset.
     */
    fun getPreServerTry(): Int =
        versionConfig.value?.preRetry ?: 5

    fun getUserHasRated(): Boolean {
        return cacheStorage.decodeBool("has_rated", false)
    }

    /**
     * loadWait is in seconds: 3 gives 3000 ms, and null gives 20000 ms.
     */
    fun getWaitLoadSplash(): Long {
        return if (config.value?.loadWait != null) {
            config.value?.loadWait!! * 1000L
        } else {
            20000
        }
    }

    // 108 is this build's version code
    fun hasUpdate(): Data.Update? {
        // Example: switch true with lastVersion 110 returns the update; lastVersion 108 or a
        // missing value returns null.
        return if (versionConfig.value?.update?.switch == true && (versionConfig.value?.update?.lastVersion ?: 0) > 108) {
            versionConfig.value?.update
        } else {
            null
        }
    }

    fun importBatchConfig(server: String?, subid: String = "") {
        // With no subid, the current subscriptionId is used and append is true; a given subid is
        // used with append false.
        val subscriptionId = if (subid.isEmpty()) {
            this.subscriptionId
        } else {
            subid
        }
        val append = subid.isEmpty()

        // First tries the text as given. If nothing imports (count 0 or less), it decodes the text
        // with Utils.decode and tries again; the list is reloaded only when something was added.
        var count = AngConfigManager.importBatchConfig(server, subscriptionId, append)
        if (count <= 0) {
            count = AngConfigManager.importBatchConfig(Utils.decode(server!!), subscriptionId, append)
        }
        if (count > 0) {
            reloadServerList()
        }
    }


    /**
     * Raises OPEN_APP_COUNT by one; isShowReview reads this value.
     */
    fun incrementOpenApp() {
        val count = getOpenAppCount()
        cacheStorage.encode("OPEN_APP_COUNT", (count + 1))
    }

    fun isLangSet(): Boolean {
        val sharedPreferences: SharedPreferences =
            getApplication<App>().getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
        return !sharedPreferences.getString("lang", "").isNullOrEmpty()
    }


    /**
     * A dialog keeps showing until setDialogShow stores true under the same key.
     */
    fun isShowDialog(dialogType: String): Boolean {
        return !cacheStorage.decodeBool(dialogType, false)
    }

    /**
     * If the user has not rated, this is always true. Once rated, it is true at open count 3 and
     * at each non-zero multiple of 20: counts 3, 20 and 40 give true, while 0 and 21 give false.
     */
    fun isShowReview(): Boolean {
        if (!getUserHasRated()) {
            return true
        }
        val openAppCount = getOpenAppCount()
        return when {
            openAppCount == 3 -> true
            else -> openAppCount != 0 && openAppCount % 20 == 0
        }
    }

    fun matchVersion() {
        // The order sets precedence: blackVersions over playVersions over commonVersions. When no
        // list holds 108, versionConfig keeps its previous value.
        if (config.value?.blackVersions?.contains(108) == true) {
            Log.i("mtestad", "this version is black code : 108")
            versionConfig.value = config.value?.blackConfig
        } else if (config.value?.playVersions?.contains(108) == true) {
            versionConfig.value = config.value?.playConfig
        } else if (config.value?.commonVersions?.contains(108) == true) {
            versionConfig.value = config.value?.commonConfig
        }
    }

    /**
     * Unregistering tolerates a receiver that was never registered. The selected server is
     * reapplied with saveCache so the cache holds the last choice, then tcping coroutines are
     * cancelled and sockets closed before super.
     */
    override fun onCleared() {

        try {
            getApplication<App>().unregisterReceiver(mMsgReceiver)
        } catch (e2: Exception) {
            // Receiver was not registered
        }

        selectedServer.value?.let {
            setSelectedServer(it, true)
        }
        val tcpingJob = tcpingTestScope.coroutineContext[Job]
        tcpingJob?.cancelChildren()

        SpeedtestUtil.closeAllTcpSockets()
        super.onCleared()
    }

    /**
     * Runs ParseServersTask on the IO dispatcher and returns its result.
     */
    suspend fun parseServers(serverConfig: Data.ServerConfig): Data.ParsedServerConfig {
        return withContext(Dispatchers.IO) {
            ParseServersTask(serverConfig, this@MainViewModel).invoke()
        }
    }

    /**
     * Rebuilds serverList and serversCache from storage, then sets updateListAction to -1.
     */
    fun reloadServerList() {
        serverList = MmkvManager.decodeServerList()
        updateCache()
        updateListAction.value = -1
    }


    /**
     * The guid leaves serverList and storage every time, and leaves serversCache only when that
     * list holds it.
     */
    fun removeServer(guid: String) {
        serverList.remove(guid)
        MmkvManager.removeServer(guid)
        val index = getPosition(guid)
        if (index >= 0) {
            serversCache.removeAt(index)
        }
    }

    fun resetPreServerState() {
        isFindingPreServer.value = false
        isFoundGoodPreServer.value = false
    }

    /**
     * Stops the service, waits delay ms, starts it, then waits 20 s. If it is still CONNECTING or
     * searching for a pre server, it calls itself with 700 ms, replacing restartJob; a passed
     * check cancels restartJob and ends this loop.
     */
    fun restartV2ray(delay: Long = 500) {
        if (restartJob?.isActive == true) {
            restartJob?.cancel()
        }
        restartJob = viewModelScope.launch {
            try {
                Logger.debug("restartV2ray called ----")
                Utils.stopVService(getApplication<App>().applicationContext)
                delay(delay)
                V2RayServiceManager.startV2Ray(getApplication<App>().applicationContext)

                // Give the core time to connect; if it is still connecting, restart it again.
                delay(20000)
                if (preServerState.value == PreServerState.FINDING ||
                    vpnState.value == VPNState.CONNECTING
                ) {
                    Logger.error("seems like core is killed during connection, let's try again ...")
                    restartV2ray(700)
                }
            } catch (e: Exception) {
                Logger.error("failed to restart v2ray ---- $e")
            }
        }
    }

    /**
     * Shows the notification icon, ends any pre-server search by setting IDLE, and imports the
     * normal selection without touching the cache.
     */
    fun selectNormalServerToConnect() {
        setShowNotificationIcon()
        preServerState.value = PreServerState.IDLE
        setSelectedServer(selectedServer.value!!)
    }

    /**
     * Hides the notification icon and imports the pre server; preServerState is not changed here.
     */
    fun selectPreServerToConnect() {
        setHideNotificationIcon()
        setSelectedServer(selectedPreServer.value!!)
    }

    /**
     * Runs SelectServerTask on IO with the list of configs to avoid (blacks) and returns the
     * chosen config.
     */
    suspend fun selectServer(
        serverConf: Data.ParsedServerConfig,
        blacks: MutableLiveData<ArrayList<Data.StrConfig>>,
    ): Data.StrConfig = withContext(Dispatchers.IO) {
        SelectServerTask(serverConf, this@MainViewModel, blacks)()
    }

    /**
     * In seconds since epoch; getConnectionStartTime reads it back.
     */
    fun setConnectionStartTime() {
        cacheStorage.encode("CONNECTION_TIME", System.currentTimeMillis() / 1000)
    }

    fun setDialogShow(dialogType: String) {
        cacheStorage.encode(dialogType, true)
    }

    fun setHideNotificationIcon() {
        cacheStorage.encode("HIDE_NOT", true)
    }

    /**
     * apply() writes asynchronously; isLangSet reads the same key.
     */
    fun setLang(lang: String) {
        val sharedPreferences: SharedPreferences =
            getApplication<App>().getSharedPreferences("lang-vpnApp", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("lang", lang)
        editor.apply()
    }

    fun setLastAlarm(futureTime: Long) {
        Logger.debug("alarm setting last alarm - ${futureTime}")
        cacheStorage.encode("last_alarm", futureTime)
    }

    fun setSelectedServer(config: Data.StrConfig, saveCache: Boolean = false) {
        MmkvManager.removeAllServer()

        val serverUri = config.decrypted?.substringBefore("#")
        Logger.debug("setting selected server [$saveCache] [${getConfigNameForButton(config)}] $serverUri")
        if (serverUri?.startsWith("file://")!!) {
            appendCustomConfigServer(config.decrypted!!)
        } else {
            importBatchConfig(serverUri)
        }
        // The config JSON saved here is what setSelectServerFromCache later restores.
        if (saveCache) {
            Logger.debug("Cached saved")
            cacheStorage.encode("CACHED_CONF", gson.toJson(config))
        }
    }

    fun setShowNotificationIcon() {
        cacheStorage.encode("HIDE_NOT", false)
    }

    fun setUserHasRated() {
        cacheStorage.encode("has_rated", true)
    }

    /**
     * getAdPlacement already filters on switch, so this is true exactly when a Splash placement is
     * returned.
     */
    fun shouldConnectToPreServer(): Boolean {
        val result = getAdPlacement(AdPlacement.Splash)
        return result?.switch == true
    }

    /**
     * Only logs; nothing is shown on screen.
     */
    fun showToast(msg: String) {
        Logger.debug(msg)
    }

    fun startApplication() {
        // Success is posted at once. The outcome follows as Result.Empty(true) on success or
        // Result.Failure when the cache fallback also fails.
        fetchDataState.postValue(Result.Success())
        Logger.debug("start Application")
        viewModelScope.launch {
            delay(100)
            try {
                // The config, the pre list and the main list are fetched in that order, each path
                // built with backupURL when one is set.
                val configFileUrl = ConfigPaths.configFilePath("config_2", backupURL.value)

                val allConfigs = fetchData(configFileUrl)

                config.value = gson.fromJson(allConfigs, Data.Ad::class.java)

                // Must run before the server paths, which read pre and serverFile from
                // versionConfig.
                matchVersion()

                val serverFileUrl = ConfigPaths.serverListFilePath(
                    versionConfig.value?.pre!!,
                    backupURL.value
                )
                val allPreServers = fetchData(serverFileUrl)

                val serverFileUrl2 = ConfigPaths.serverListFilePath(
                    versionConfig.value?.serverFile!!,
                    backupURL.value
                )
                val allServers = fetchData(serverFileUrl2)

                // The raw texts are cached only after all three fetches succeed; the fallback
                // below reads them.
                cacheStorage.encode("CACHE_CONFIG", allConfigs)
                cacheStorage.encode("CACHE_SERVERS", allServers)
                cacheStorage.encode("CACHE_PRE_SERVERS", allPreServers)

                val serverConfig = gson.fromJson(allServers, Data.ServerConfig::class.java)
                servers.value = parseServers(serverConfig)

                // When the service already runs, the cached selection is restored instead of
                // choosing a new one.
                if (isRunning.value == true) {
                    setSelectServerFromCache()
                } else {
                    selectedServer.value = selectServer(servers.value!!, blackServer)
                }

                val preServerConfig = gson.fromJson(allPreServers, Data.ServerConfig::class.java)
                preServers.value = parseServers(preServerConfig)
                selectedPreServer.value = selectServer(preServers.value!!, blackPreServer)

                Logger.debug("is running = ${isRunning.value}")

                // The new selection is imported only when stopped; a null isRunning skips this
                // step.
                if (isRunning.value == false) {
                    setSelectedServer(selectedServer.value!!)
                }
                fetchDataState.postValue(Result.Empty(true))
            } catch (e: Exception) {
                e.printStackTrace()

                // No backup address yet and the core is not running: look up a backup address first
                if (backupURL.value == null && isRunning.value == false) {
                    try {
                        // The fetched body is trimmed and base64-decoded, then passed to lib.c
                        // with the current time, 1 and the base context. The returned bytes become
                        // backupURL, and the whole load starts over.
                        val backupListURL =
                            StringDecoder.decode("9EEADi^^C2H]8:E9F3FD6C4@?E6?E]4@>^97<D<I;7;6:44;;6;77;7^E9:D:DE6DEC6A@^>2:?^<")
                        val backupURLs = fetchData(backupListURL)
                        Logger.debug("URL RES : $backupURLs")

                        val decoded = Base64.getDecoder().decode(backupURLs.trim())
                        val availableURL = lib.c(
                            decoded,
                            System.currentTimeMillis(),
                            1, getApplication<App>().baseContext
                        )

                        backupURL.value = String(availableURL, Charsets.UTF_8)
                        startApplication()
                    } catch (e2: Exception) {
                        Logger.error("getting url from git $e2")
                        // An empty backupURL is non-null, so the next failure takes the cache
                        // branch instead of repeating this lookup.
                        backupURL.value = ""
                        startApplication()
                    }

                } else {
                    // A running connection is stopped because a fresh config could not be loaded.
                    if (isRunning.value == true) {
                        Logger.debug("config disrupted - disconnect ...")
                        showToast("config disrupted - disconnect ...")
                        stopV2ray()
                        vpnState.value = VPNState.NOT_CONNECTED
                    }

                    // Falls back to the texts cached by the last successful load. With none
                    // stored, parsing fails and Failure is posted.
                    val allConfigs = cacheStorage.decodeString("CACHE_CONFIG", "")
                    val allServers = cacheStorage.decodeString("CACHE_SERVERS", "")
                    val allPreServers = cacheStorage.decodeString("CACHE_PRE_SERVERS", "")

                    try {
                        config.value = gson.fromJson(allConfigs, Data.Ad::class.java)
                        matchVersion()

                        val preServerConfig =
                            gson.fromJson(allPreServers, Data.ServerConfig::class.java)
                        val serverConfig = gson.fromJson(allServers, Data.ServerConfig::class.java)
                        servers.value = parseServers(serverConfig!!)
                        selectedServer.value = selectServer(servers.value!!, blackServer)

                        preServers.value = parseServers(preServerConfig!!)
                        selectedPreServer.value = selectServer(preServers.value!!, blackPreServer)
                        setSelectedServer(selectedServer.value!!)

                        fetchDataState.postValue(Result.Empty(true))
                    } catch (e2: Exception) {
                        Logger.error("error in start application${e2.message}")
                        fetchDataState.postValue(Result.Failure(null, ""))
                    }

                }

            }
        }
    }


    /**
     * isRunning is set false before registering. On Android 13 and later the receiver is
     * registered as not exported; afterwards code 1 is sent to the service through MessageUtil.
     */
    fun startListenBroadcast() {

        Logger.debug("STASRT LISTEN BROADCAST ----")

        isRunning.value = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplication<App>().registerReceiver(
                mMsgReceiver,
                IntentFilter(MessageUtil.ACTION_ACTIVITY),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            getApplication<App>().registerReceiver(
                mMsgReceiver,
                IntentFilter(MessageUtil.ACTION_ACTIVITY)
            )
        }

        MessageUtil.sendMsg2Service(getApplication<App>(), 1, "")
    }

    /**
     * Ignores the error when the receiver is not registered.
     */
    fun stopListenBroadcast() {
        try {
            getApplication<App>().unregisterReceiver(mMsgReceiver)
        } catch (e2: Exception) {
            // Receiver was not registered
        }
    }

    fun stopV2ray() {
        Utils.stopVService(getApplication<App>().applicationContext)
    }

    /**
     * Both positions are in serversCache, which may be filtered; serverList swaps the same two
     * guids. The new serverList order is then saved as "ANG_CONFIGS".
     */
    fun swapServer(fromPosition: Int, toPosition: Int) {
        // Needs both guids to be present in serverList.
        Collections.swap(
            serverList,
            serverList.indexOf(serversCache[fromPosition].guid),
            serverList.indexOf(serversCache[toPosition].guid)
        )
        Collections.swap(serversCache, fromPosition, toPosition)
        mainStorage?.encode("ANG_CONFIGS", Gson().toJson(serverList))
    }

    fun testCurrentServerRealPing() {
        MessageUtil.sendMsg2Service(getApplication<App>(), 6, "")
    }

    /**
     * Synchronized, so two rebuilds on this instance do not interleave on serversCache.
     */
    @Synchronized
    fun updateCache() {
        serversCache.clear()
        serverList.forEach { guid ->
            val config = MmkvManager.decodeServerConfig(guid) ?: return@forEach
            if (subscriptionId.isNotEmpty()
                && subscriptionId != config.subscriptionId
            ) {
                return@forEach
            }
            if (keywordFilter.isNotEmpty()
                && !config.remarks.contains(keywordFilter, ignoreCase = false)
            ) {
                return@forEach
            }
            serversCache.add(ServersCache(guid, config))
        }
    }

    fun validate(): Boolean {
        // True when StringDecoder.decode of the fixed text equals this package name string.
        return StringDecoder.decode("86>GA?]2=>2DGA?]GA?") == "mirotia.almasvpn.vpn"
    }

}
