/*
 * Robolectric tests of how BaseActivity starts up. The launched activity shows SplashFragment
 * directly inside R.id.container, forces the font scale back to 1.0 whatever the system sets, and
 * counts one app open in MainViewModel. A configuration change makes it start a new BaseActivity
 * with FLAG_ACTIVITY_CLEAR_TASK and finish itself.
 */
package mirotia.almasvpn.vpn.mainApp

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import androidx.lifecycle.ViewModelProvider
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.startBaseActivityLoaded
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseActivityTest {

    @Test
    fun startShowsSplashInItsContainerAtFontScaleOne() {
        // The system scale is raised before launch, so the later check proves the activity resets
        // it to 1.0 rather than inheriting it.
        RuntimeEnvironment.setFontScale(1.3f)
        val activity = startBaseActivityLoaded().get()
        val top = activity.getTopFragment()
        assertTrue(top is SplashFragment)
        assertEquals(R.id.container, (top!!.requireView().parent as View).id)
        assertEquals(1.0f, activity.resources.configuration.fontScale)
        assertEquals(1, ViewModelProvider(activity)[MainViewModel::class.java].getOpenAppCount())
    }

    @Test
    fun configurationChangeRestartsTheTaskAndTheProcessLives() {
        val controller = startBaseActivityLoaded()
        val activity = controller.get()
        // This copies the current configuration and changes only the orientation, so the
        // controller delivers it as a rotation.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(BaseActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy() // a force-close here would end this JVM
    }
}
