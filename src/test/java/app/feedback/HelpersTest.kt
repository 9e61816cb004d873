/*
 * Robolectric tests for helpers in this package. They cover when the network counts as available,
 * how config and server-list paths are built, and which default server is chosen by mobile
 * operator. They also check that density conversion truncates and that two observer wrappers
 * around one function are equal. The net helper swaps the active network's capabilities, so each
 * check sees only the transport just set.
 */
package app.feedback

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities as N
import android.telephony.TelephonyManager
import androidx.lifecycle.MutableLiveData
import org.robolectric.RuntimeEnvironment
import mirotia.almasvpn.vpn.mainApp.ObserverWrapper
import mirotia.almasvpn.vpn.mainApp.api.Data
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import codec.StringDecoder

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)

    /**
     * Gives the active network only transport t, replacing earlier capabilities, so the next
     * availability check sees that transport alone.
     */
    private fun net(t: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(t)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun networkIsAvailableOnlyOverMobileWifiOrEthernet() {
        // Of these four transports, Bluetooth alone must count as unavailable.
        for (t in listOf(N.TRANSPORT_WIFI, N.TRANSPORT_CELLULAR, N.TRANSPORT_ETHERNET, N.TRANSPORT_BLUETOOTH)) {
            net(t)
            assertEquals(t != N.TRANSPORT_BLUETOOTH, NetworkUtil.isNetworkAvailable(ctx))
        }
        // Marking the default network inactive must make availability false as well, even with
        // capabilities still set.
        shadowOf(cm).setDefaultNetworkActive(false)
        assertFalse(NetworkUtil.isNetworkAvailable(ctx))
    }

    @Test
    fun configPathsAndDefaultServerByOperatorRule() {
        // seg and root are decoded at run time and used as values, so the expected paths are built
        // from them rather than written out.
        val seg = StringDecoder.decode("86>")
        assertEquals("/r/$seg/a.json", ConfigPaths.configFilePath("a", "/r"))
        assertEquals("/r/servers/a.json", ConfigPaths.serverListFilePath("a", "/r"))
        // A null root makes configFilePath fall back to this built-in root.
        val root = StringDecoder.decode("9EEADi^^HHH]8AC@:5]H63D:E6^")
        assertEquals("$root/$seg/a.json", ConfigPaths.configFilePath("a", null))

        // Only the default "def" and the operator map matter here: OpA maps to srvA, OpN to null.
        val cfg = Data.ParsedServerConfig("def", null, null, null, null, null,
            mapOf("OpA" to "srvA", "OpN" to null), null, null)
        val tm = ctx.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setNetworkOperatorName("OpA")
        // On Wi-Fi the operator rule is not applied, so the default wins even though OpA has a
        // server.
        net(N.TRANSPORT_WIFI)
        assertEquals("def", ConfigPaths.resolveDefaultServer(cfg, ctx))
        net(N.TRANSPORT_CELLULAR)
        assertEquals("srvA", ConfigPaths.resolveDefaultServer(cfg, ctx))
        // An operator mapped to null falls back to the default as well.
        shadowOf(tm).setNetworkOperatorName("OpN")
        assertEquals("def", ConfigPaths.resolveDefaultServer(cfg, ctx))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun densityTruncatesAndObserverIsRemovedByItsFunction() {
        // hdpi is 1.5 density, so 5 gives 7.5. toPx truncates that to 7, while toSp keeps 7.5.
        val h = DensityHelper(ctx)
        assertEquals(7, h.toPx(5))
        assertEquals(7.5f, h.toSp(5))

        // A fresh wrapper around the same function must equal the one observed; otherwise
        // removeObserver would leave it attached.
        val f: (String) -> Unit = {}
        val data = MutableLiveData<String>()
        data.observeForever(ObserverWrapper(f))
        data.removeObserver(ObserverWrapper(f))
        assertFalse(data.hasObservers())
    }
}
