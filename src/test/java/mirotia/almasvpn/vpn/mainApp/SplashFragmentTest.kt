/*
 * Robolectric tests of the splash stage, which loads a config and server lists from a config root
 * and then opens MainFragment. Here the root is a loopback HttpServer serving the files map; when
 * it fails, the MMKV cache is used. Without a network, a NoNet dialog appears, and its Try again
 * button reloads. When the config switches on the splash placement, the app first tries a
 * pre-server through the VPN service. An observer collects every PreServerState into states.
 * waitFor runs each started service while it drives the looper, counting them in services.
 */
package mirotia.almasvpn.vpn.mainApp

import android.net.ConnectivityManager
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import app.feedback.Result
import app.feedback.StatusDialog
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import mirotia.almasvpn.vpn.v2.service.V2RayVpnService
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import mirotia.almasvpn.vpn.v2.viewmodel.PreServerState
import mirotia.almasvpn.vpn.closedPort
import mirotia.almasvpn.vpn.runStartedServices
import mirotia.almasvpn.vpn.startBaseActivity
import mirotia.almasvpn.vpn.waitOnMainLooper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The splash from BaseActivity: load from a local config root or the cache, NoNet, pre-server and splash ad. */
@RunWith(RobolectricTestRunner::class)
class SplashFragmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * This maps path suffixes to bodies. A request is answered with the first entry whose key ends
     * its path, or with 404.
     */
    private val files = mutableMapOf<String, String>()
    /**
     * The server binds an ephemeral loopback port and starts at construction, so every test has a
     * live config root. It is stopped in tearDown.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files.entries.firstOrNull { ex.requestURI.path.endsWith(it.key) }?.value?.toByteArray()
            // A length of -1 sends the 404 with no body; otherwise the exact byte count is
            // declared before writing.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        start()
    }
    private val listener = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val closedPort = closedPort()
    private lateinit var controller: ActivityController<BaseActivity>
    private lateinit var activity: BaseActivity
    private lateinit var vm: MainViewModel
    private val states = mutableListOf<PreServerState?>()
    private var services = 0

    @After
    fun tearDown() {
        http.stop(0)
        listener.close()
    }

    private fun vless(port: Int) =
        "vless://376b0ef4-a58c-4c00-ac18-87fe902625ba@127.0.0.1:$port?type=tcp&security=none#S$port"

    /**
     * This is one visible category "c", named as the default, holding a single vless link for
     * port.
     */
    private fun servers(port: Int) =
        """{"default":"c","categories":[{"visible":true,"name":"c","configs":["${vless(port)}"]}]}"""

    /**
     * preServer switches the placement named "splash" on or off, and lastVersion feeds the update
     * block. preRetry is 2, which the tests below count against.
     */
    private fun config(preServer: Boolean, lastVersion: Int = 0) =
        """{"commonVersions":[108],"initWait":1,"loadWait":1,"commonConfig":{"switch":true,"pre":"pre",
        "serverFile":"main","preRetry":2,"update":{"switch":true,"lastVersion":$lastVersion},"adService":
        {"digitalTurbine":{"id":"app","inter":[{"id":"d"},{"id":"a"},{"id":"splash","switch":$preServer}]}}}}"""

    /**
     * The config is served as config_2.json. The pre list points at prePort, and the main list at
     * the listener, which accepts connections.
     */
    private fun serve(config: String, prePort: Int) {
        files["config_2.json"] = config
        files["servers/pre.json"] = servers(prePort)
        files["servers/main.json"] = servers(listener.localPort)
    }

    private fun start(root: String) {
        // The block registers an observer on preServerState, so states records each value from the
        // start.
        controller = startBaseActivity(root) { preServerState.observeForever { states.add(it) } }
        activity = controller.get()
        vm = ViewModelProvider(activity)[MainViewModel::class.java]
    }

    /** Runs the main looper, and each VPN service the app starts, until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = waitOnMainLooper(100) {
        // Each pass runs the pending service starts and adds their number to services, so
        // pre-server attempts can be counted.
        services += runStartedServices()
        condition()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as StatusDialog?

    private fun click(text: String) {
        // This takes the first Button in the latest dialog's container whose text matches. first
        // throws if there is none.
        val c = dialog()!!.getContainer()!!
        (0 until c.childCount).map { c.getChildAt(it) }.first { it is Button && it.text == text }.performClick()
    }

    /**
     * These checks show that pre-server mode was left: the last state is IDLE, killOnClose is
     * false, and no VPN service is running.
     */
    private fun assertLeftPreServer() {
        assertEquals(PreServerState.IDLE, states.last())
        assertEquals(false, vm.killOnClose.value)
        assertFalse(V2RayVpnService.running)
    }

    @Test
    fun servedConfigOpensMainWhichOffersTheUpdateOnce() {
        serve(config(false, 109), closedPort)
        start("http://127.0.0.1:${http.address.port}")
        waitFor { activity.getTopFragment() is MainFragment }
        assertEquals(false, vm.isRunning.value) // startListenBroadcast: the stopped service answered 12
        // Exactly one dialog was shown during the whole start-up, and it is the update offer.
        assertEquals(listOf("Update available"), ShadowDialog.getShownDialogs().map { (it as StatusDialog).getTitleView()!!.text.toString() })
        assertEquals(vless(listener.localPort), vm.selectedServer.value?.decrypted)
        assertEquals(vless(closedPort), vm.selectedPreServer.value?.decrypted)
        // The fetched config is cached verbatim under CACHE_CONFIG in the multi-process CACHE
        // store.
        assertEquals(config(false, 109), MMKV.mmkvWithID("CACHE", MMKV.MULTI_PROCESS_MODE).decodeString("CACHE_CONFIG"))
        assertEquals(listOf(PreServerState.IDLE), states)
    }

    @Test
    fun offlineAndFailedLoadShowNoNetWhoseRetryLoads() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = cm.activeNetworkInfo
        // With no active network the app treats itself as offline. The original info is kept so
        // the network can be restored.
        shadowOf(cm).setActiveNetworkInfo(null)
        start("http://127.0.0.1:$closedPort")
        waitFor { dialog()?.isShowing == true }
        assertNull(vm.fetchDataState.value) // nothing loads while offline
        controller.pause() // the user leaves to turn the network on: the app stays
        assertFalse(activity.isFinishing)
        controller.resume()

        shadowOf(cm).setActiveNetworkInfo(online)
        click("Try again")
        // Try again closes the dialog before loading anew.
        assertFalse(dialog()!!.isShowing)
        // the config root refuses and nothing is cached: Failure, NoNet again
        waitFor { vm.fetchDataState.value is Result.Failure && dialog()?.isShowing == true }

        val cache = MMKV.mmkvWithID("CACHE", MMKV.MULTI_PROCESS_MODE)
        // These three cache keys let the next retry succeed from the cache even though the config
        // root still refuses.
        cache.encode("CACHE_CONFIG", config(false))
        cache.encode("CACHE_SERVERS", servers(listener.localPort))
        cache.encode("CACHE_PRE_SERVERS", servers(closedPort))
        click("Try again")
        waitFor { activity.getTopFragment() is MainFragment }
        assertEquals(vless(listener.localPort), vm.selectedServer.value?.decrypted)
        assertEquals(2, vm.getPreServerTry()) // the cached config's own version block
    }

    @Test
    fun refusingPreServersEndFailedAndOpenMain() {
        serve(config(true), closedPort)
        start("http://127.0.0.1:${http.address.port}")
        waitFor { activity.getTopFragment() is MainFragment }
        // The pre list points at a refused port, so the view model passes through FINDING and ends
        // FAILED, never CONNECTED, yet still opens MainFragment.
        assertTrue(PreServerState.FINDING in states && PreServerState.FAILED in states)
        assertFalse(PreServerState.CONNECTED in states)
        assertEquals(2, vm.triedToPreServer.value)
        assertEquals(3, services) // the first try and preRetry rotations
        assertLeftPreServer()
    }

    @Test
    fun reachablePreServerShowsSplashAdThenOpensMain() {
        serve(config(true), listener.localPort)
        start("http://127.0.0.1:${http.address.port}")
        waitFor { activity.getTopFragment() is MainFragment }
        // A reachable pre-server gives this exact sequence and needs only one service start.
        assertEquals(listOf(PreServerState.IDLE, PreServerState.FINDING, PreServerState.CONNECTED, PreServerState.IDLE), states)
        assertEquals(1, services)
        // The splash ad's show and hide can be seen only through log lines under the app's tag.
        val logs = ShadowLog.getLogsForTag("AlmasVPN").map { it.msg }
        assertTrue("inter show" in logs && "inter hide" in logs)
        assertLeftPreServer()
    }
}
