package mirotia.almasvpn.vpn.mainApp

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun startShowsSplashInItsContainer() {
        val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val top = activity.getTopFragment()
        assertTrue(top is SplashFragment)
        assertEquals(mirotia.almasvpn.vpn.R.id.container, (top!!.requireView().parent as android.view.View).id)
        assertEquals(1.0f, activity.resources.configuration.fontScale)
    }
}
