package app.ui.bindings

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import app.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    private val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))

    private fun allSet(b: Any) = b.javaClass.fields.forEach { assertNotNull(it.name, it.get(b)) }

    private fun missing(root: View, id: Int, bind: (View) -> Any) {
        val v = root.findViewById<View>(id)
        (v.parent as ViewGroup).removeView(v)
        val e = assertThrows(NullPointerException::class.java) { bind(root) }
        assertEquals("Missing required view with ID: " + root.resources.getResourceName(id), e.message)
    }

    @Test
    fun inflateAndBindGiveEveryField() {
        val parent = FrameLayout(inflater.context)
        val lp = LinearProgressBinding.inflate(inflater, parent, true)
        assertSame(lp.root, parent.getChildAt(0))
        allSet(lp)
        allSet(NavDrawerBinding.inflate(inflater, null, false))
        allSet(ShimmerLoadingBinding.inflate(inflater, null, false))
    }

    @Test
    fun aMissingViewThrowsNamingItsId() {
        missing(inflater.inflate(R.layout.linear_progress, null), R.id.progress_bar, LinearProgressBinding::bind)
        missing(inflater.inflate(R.layout.nav_drawer, null), R.id.footer_text, NavDrawerBinding::bind)
        missing(inflater.inflate(R.layout.shimmer_loading, null), R.id.progress_indicator, ShimmerLoadingBinding::bind)
    }
}
