package mirotia.almasvpn.vpn

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper until [condition] holds (the VPN service tests its server on a thread),
 * moving its clock on by [stepMs] each turn.
 */
fun waitOnMainLooper(stepMs: Long = 0, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
    }
    assertTrue(condition())
}
