package mirotia.almasvpn.vpn

import androidx.lifecycle.ViewModelProvider
import app.feedback.Result
import mirotia.almasvpn.vpn.mainApp.BaseActivity
import mirotia.almasvpn.vpn.v2.service.V2RayVpnService
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket

/**
 * BaseActivity as the launcher starts it for a user who has allowed the app's VPN before, its
 * view model's config root set to [root] (on this machine; null keeps the built-in one) and
 * [prepare] run first. AndroidViewModelFactory keeps the first test's Application in a static: it
 * is cleared, so each test's view model belongs to that test's app.
 */
fun startBaseActivity(root: String?, prepare: MainViewModel.() -> Unit = {}): ActivityController<BaseActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
    ShadowVpnService.setPrepareResult(null)
    val controller = Robolectric.buildActivity(BaseActivity::class.java).create()
    ViewModelProvider(controller.get())[MainViewModel::class.java].apply { backupURL.value = root }.prepare()
    return controller.start().resume().visible()
}

/**
 * BaseActivity whose splash has ended its own load, so that no test races it: the config root
 * refuses and nothing is cached, so the load ends in NoNet, which is closed.
 */
fun startBaseActivityLoaded(): ActivityController<BaseActivity> {
    val controller = startBaseActivity("http://127.0.0.1:${closedPort()}")
    val vm = ViewModelProvider(controller.get())[MainViewModel::class.java]
    waitOnMainLooper(100) { vm.fetchDataState.value is Result.Failure }
    ShadowDialog.getLatestDialog().dismiss()
    idleMainLooper()
    return controller
}

fun closedPort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

/** Stops the VPN service a test left running, so that the next test starts without one. */
fun stopRunningService(vm: MainViewModel) {
    if (V2RayVpnService.running) {
        vm.stopV2ray()
        idleMainLooper()
    }
}

/** Creates and starts each VPN service the app has asked for, as Android does; gives their count. */
fun runStartedServices(): Int {
    var count = 0
    while (true) {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return count
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
        count++
    }
}
