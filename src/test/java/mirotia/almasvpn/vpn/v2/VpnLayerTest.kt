/*
 * Robolectric tests of MainViewModel's server store and of its message exchange with
 * V2RayVpnService. They cover importing vless links, base64 batches and custom JSON configs into
 * MMKV, reordering and removing servers, subscription updates, and starting and stopping the
 * service. runStartedService builds the pending service by hand from the intent the view model
 * asked to start. connect chains selection, listening, restart and that start, and returns the
 * running service for inspection.
 */
package mirotia.almasvpn.vpn.v2

import android.app.Notification
import android.os.Looper
import com.tencent.mmkv.MMKV
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.mainApp.api.Data
import mirotia.almasvpn.vpn.v2.service.V2RayVpnService
import mirotia.almasvpn.vpn.v2.util.MmkvManager
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import mirotia.almasvpn.vpn.v2.viewmodel.VPNState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import mirotia.almasvpn.vpn.idleMainLooper
import mirotia.almasvpn.vpn.stopRunningService
import mirotia.almasvpn.vpn.waitOnMainLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Base64

/** The VPN layer as MainViewModel drives it: stored servers, and the service's message protocol. */
@RunWith(RobolectricTestRunner::class)
class VpnLayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var vm: MainViewModel
    /**
     * The socket sits on a loopback port whose OS backlog accepts connections, giving a reachable
     * server; it is closed in tearDown.
     */
    private val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    @Before
    fun setUp() {
        // Each test gets a fresh view model built directly on the application, with no activity.
        vm = MainViewModel(app)
    }

    @After
    fun tearDown() {
        stopRunningService(vm)
        listener.close()
    }


    private fun vless(port: Int, name: String) =
        "vless://376b0ef4-a58c-4c00-ac18-87fe902625ba@127.0.0.1:$port?type=tcp&security=none#$name"

    private fun strConfig(port: Int, name: String) =
        Data.StrConfig("raw", vless(port, name), null, null, null, "N", null)

    /**
     * This lists the remarks in cache order.
     */
    private fun remarks() = vm.serversCache.map { it.config.remarks }

    private fun runStartedService(): V2RayVpnService {
        // This takes the intent the view model asked to start and runs the service's create and
        // onStartCommand with it; the assertion fails if nothing was started.
        val intent = shadowOf(app).nextStartedService
        assertNotNull(intent)
        return Robolectric.buildService(V2RayVpnService::class.java, intent).create()
            .startCommand(0, 1).get()
    }

    /** Selects a server on [port] and starts the service; its 31 makes the view model send 6. */
    private fun connect(port: Int): V2RayVpnService {
        vm.setSelectedServer(strConfig(port, "Srv"), true)
        vm.startListenBroadcast()
        idleMainLooper()
        vm.restartV2ray(0)
        idleMainLooper()
        // Advancing the clock 10 ms runs work that restartV2ray posted with a delay, after which
        // the service start is pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        return runStartedService().also { idleMainLooper() }
    }

    // --- import ---

    @Test
    fun importKeepsVlessLinksAndSkipsBadLines() {
        // The remark "A%20one" is URL-decoded to "A one", and the middle line is not a link, so it
        // is dropped.
        vm.importBatchConfig(vless(1, "A%20one") + "\nnot a link\n" + vless(2, "B"))
        assertEquals(listOf("A one", "B"), remarks())
        // The link's query parameters end up in options, for example type=tcp.
        assertEquals(2, vm.serversCache[1].config.port)
        assertEquals("tcp", vm.serversCache[1].config.options["type"])
        assertEquals(-1, vm.updateListAction.value)
    }

    @Test
    fun importDecodesBase64Batch() {
        val batch = vless(1, "A") + "\n" + vless(2, "B")
        // URL-safe base64 without padding is decoded into the same two links.
        vm.importBatchConfig(Base64.getUrlEncoder().withoutPadding().encodeToString(batch.toByteArray()))
        assertEquals(listOf("A", "B"), remarks())
    }

    @Test
    fun appendCustomConfigServerStoresFullConfig() {
        val json = """{"outbounds":[{"protocol":"vmess","settings":{"vnext":[{"address":"127.0.0.1","port":1080}]}}]}"""
        vm.appendCustomConfigServer("file://" + Base64.getEncoder().encodeToString(json.toByteArray()) + "#Custom")
        val stored = vm.serversCache.single()
        assertEquals("Custom", stored.config.remarks)
        assertEquals("127.0.0.1" to 1080, stored.config.proxyEndpoint())
        assertEquals(json, MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE).decodeString(stored.guid))
        assertEquals(stored.guid, MmkvManager.mainStorage?.decodeString("SELECTED_SERVER"))
    }

    // --- list ---

    @Test
    fun swapSavesOrderAndRemoveDropsServerAndSelection() {
        vm.importBatchConfig((1..3).joinToString("\n") { vless(it, "S$it") })
        val first = vm.serverList[0]
        // Swapping positions 0 and 2 of three reverses the order and writes the new list to
        // storage.
        vm.swapServer(0, 2)
        assertEquals(vm.serverList, MmkvManager.decodeServerList())
        assertEquals(listOf("S3", "S2", "S1"), remarks())

        // Removing the first imported server, now last, deletes its stored config and leaves no
        // selected server.
        vm.removeServer(first)
        assertEquals(listOf("S3", "S2"), remarks())
        assertEquals(vm.serverList, MmkvManager.decodeServerList())
        assertNull(MmkvManager.decodeServerConfig(first))
        assertNull(MmkvManager.mainStorage?.decodeString("SELECTED_SERVER"))
    }

    @Test
    fun updateCacheKeepsOnlyTheSubscription() {
        vm.importBatchConfig(vless(1, "Mine"))
        // The second argument tags the servers with a subscription id. Importing again under the
        // same id replaces them, and untagged servers stay.
        vm.importBatchConfig(vless(2, "Old"), "sub")
        vm.importBatchConfig(vless(3, "New"), "sub") // replaces the subscription's servers
        assertEquals(listOf("Mine", "New"), remarks())
        vm.subscriptionId = "sub"
        // With subscriptionId set, updateCache narrows the cache to that subscription's servers.
        vm.updateCache()
        assertEquals(listOf("New"), remarks())
    }

    // --- selection and service ---

    @Test
    fun notRunningServiceAnswers12() {
        // With no service running, listening gets the not-running answer: isRunning is false and
        // the state is NOT_CONNECTED.
        vm.startListenBroadcast()
        idleMainLooper()
        assertEquals(false, vm.isRunning.value)
        assertEquals(VPNState.NOT_CONNECTED, vm.vpnState.value)
    }

    @Test
    fun connectsAndStops() {
        val service = connect(listener.localPort)
        assertEquals(true, vm.isRunning.value)
        // The service runs in the foreground with a notification titled with the app name.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.app_name), notification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString())
        waitOnMainLooper { vm.vpnState.value == VPNState.CONNECTED }

        vm.stopV2ray()
        idleMainLooper()
        assertEquals(false, vm.isRunning.value)
        assertFalse(V2RayVpnService.running)
        // stopV2ray makes the service stop itself and clear its running flag.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun reply11RestoresCachedSelection() {
        // With the icon hidden, the service runs without a foreground notification.
        vm.setHideNotificationIcon()
        val service = connect(listener.localPort)
        assertNull(shadowOf(service).lastForegroundNotification)
        assertEquals(listOf(listener.localPort), vm.serversCache.map { it.config.port })

        // A second view model asks the running service, which answers with the cached selection,
        // so the state becomes CONNECTED_BEFORE.
        val other = MainViewModel(app)
        other.startListenBroadcast()
        idleMainLooper()
        assertEquals(VPNState.CONNECTED_BEFORE, other.vpnState.value)
        assertEquals(vless(listener.localPort, "Srv"), other.selectedServer.value?.decrypted)
    }

    @Test
    fun noSelectedServerAnswers32() {
        vm.startListenBroadcast()
        // With nothing selected, restartV2ray still starts the service, which broadcasts key 32
        // and stops itself.
        vm.restartV2ray(0)
        idleMainLooper()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val service = runStartedService()
        idleMainLooper()
        assertTrue(shadowOf(app).broadcastIntents.any { it.getIntExtra("key", 0) == 32 })
        assertFalse(V2RayVpnService.running)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
