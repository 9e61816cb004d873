/*
 * Checks the generated view bindings against their layouts. Inflating succeeds only when every
 * required view is present, and attaching puts the root into the given parent. bind throws a
 * NullPointerException naming the full resource name of a required view that has been removed.
 */
package app.ui.bindings

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import mirotia.almasvpn.vpn.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * Inflates with the app theme, so theme attributes used by the layouts resolve.
     */
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

    /**
     * Detaches view id from its parent, then expects bind on root to fail with an NPE naming that
     * id.
     */
    private fun missing(root: View, id: Int, bind: (View) -> Any) {
        val v = root.findViewById<View>(id)
        (v.parent as ViewGroup).removeView(v)
        val e = assertThrows(NullPointerException::class.java) { bind(root) }
        assertEquals("Missing required view with ID: " + root.resources.getResourceName(id), e.message)
    }

    @Test
    fun inflateBindsTheLayoutsAndAttaches() {
        val parent = FrameLayout(inflater.context)
        // With attachToParent true, the binding's root must become the parent's first child.
        val lp = LinearProgressBinding.inflate(inflater, parent, true)
        assertSame(lp.root, parent.getChildAt(0))
        // each layout has every view its binding needs, or inflate throws
        NavDrawerBinding.inflate(inflater, null, false)
        ShimmerLoadingBinding.inflate(inflater, null, false)
    }

    @Test
    fun aMissingViewThrowsNamingItsId() {
        // Each layout loses one view its binding requires, and the error message must give that
        // view's full resource name.
        missing(inflater.inflate(R.layout.linear_progress, null), R.id.progress_bar, LinearProgressBinding::bind)
        missing(inflater.inflate(R.layout.nav_drawer, null), R.id.footer_text, NavDrawerBinding::bind)
        missing(inflater.inflate(R.layout.shimmer_loading, null), R.id.progress_indicator, ShimmerLoadingBinding::bind)
    }
}
