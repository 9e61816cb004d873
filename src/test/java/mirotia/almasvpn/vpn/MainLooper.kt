package mirotia.almasvpn.vpn

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [condition] holds (the VPN service tests its server on a thread). */
fun waitOnMainLooper(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 3000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idleMainLooper()
    }
    assertTrue(condition())
}
