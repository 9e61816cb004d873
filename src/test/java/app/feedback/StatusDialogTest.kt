/*
 * Robolectric tests of StatusDialog on a fully loaded BaseActivity. They check the icon, title,
 * message and cancelable flag of each dialog type. They check that the loading types hold only a
 * progress indicator, and that the language list reports a tap and closes. They also check that
 * text, links and buttons added later follow the message and run their actions. Views are found by
 * child position in the dialog's container, so a change to the container's child order breaks
 * these tests.
 */
package app.feedback

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import mirotia.almasvpn.vpn.R
import app.feedback.StatusDialog.DialogType
import app.feedback.StatusDialog.DialogType.*
import com.google.android.material.progressindicator.CircularProgressIndicator
import mirotia.almasvpn.vpn.startBaseActivityLoaded
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusDialogTest {
    /**
     * The splash's own load has already ended, so no dialog of its own appears during these tests.
     */
    private val activity = startBaseActivityLoaded().get()

    /**
     * Builds and shows a dialog of the given type, with null as the third constructor argument and
     * cb as the language listener.
     */
    private fun open(type: DialogType, cb: StatusDialog.OnLanguageSelected? = null) =
        StatusDialog(activity, type, null, cb).apply { show() }

    private fun text(v: Any?) = (v as TextView).text.toString()

    @Test
    fun everyTypeShowsItsIconTitleAndMessage() {
        // Each type maps to its drawable name, then its title and message string names.
        // TermsAndCondition lists only an icon, so both of its texts are expected to be empty.
        mapOf(
            DC to "ic_power_off dc_title dc_content",
            Update to "ic_cloud_download update_title update_description",
            NoNet to "ic_wifi_off empty_net_title empty_net_description",
            RewardLoadFail to "ic_dialog_reward_loading_fail dialog_reward_loading_title dialog_reward_loading_description",
            NotConnected to "ic_power_off status_disconnected vpn_disconnect_desc",
            Permission to "ic_power_off premission_title permission_description",
            RewardTime to "ic_reward_time dialog_reward_time_title dialog_reward_time_description",
            RewardSpeed to "ic_reward_speed dialog_reward_speed_title dialog_reward_speed_description",
            RewardTimeEarned to "ic_reward_tick dialog_timer_earned_title dialog_timer_earned_description",
            RewardSpeedEarned to "ic_reward_tick dialog_speed_earned_title dialog_speed_earned_description",
            TermsAndCondition to "ic_reward_tick"
        ).forEach { (type, names) ->
            val n = names.split(" ")
            val dlg = open(type)
            val c = dlg.getContainer()!!
            // The name is resolved to an id by reflection on R. The image must have been created
            // from that resource id, and the type is named in the failure message.
            assertEquals("$type", R.drawable::class.java.getField(n[0]).getInt(null), shadowOf((c.getChildAt(0) as ImageView).drawable).createdFromResId)
            // Children 1 and 2 are the title and message. Where a name is missing, as for
            // TermsAndCondition, "" is expected.
            for (i in 1..2) assertEquals(n.getOrNull(i)?.let { activity.getString(R.string::class.java.getField(it).getInt(null)) } ?: "", text(c.getChildAt(i)))
            // Update and NoNet are the only types here that must not be cancelable.
            assertEquals(type != Update && type != NoNet, shadowOf(dlg).isCancelable)
        }
        // The two loading types hold just one progress indicator. Only Loading wraps its width,
        // since -2 is WRAP_CONTENT.
        for (type in listOf(Loading, LoadingText)) {
            val c = open(type).getContainer()!!
            assertTrue(c.childCount == 1 && c.getChildAt(0) is CircularProgressIndicator)
            assertEquals(type == Loading, c.layoutParams.width == -2)
        }
    }

    @Test
    fun langListsThirteenButtonsAndATapReportsAndCloses() {
        // Collects each key=value pair the callback receives, in order.
        val got = mutableListOf<String>()
        val dlg = open(Lang, object : StatusDialog.OnLanguageSelected {
            override fun onSelected(key: String, value: String) { got += "$key=$value" }
        })
        // The language buttons sit in the layout inside the ScrollView at child 2.
        val list = (dlg.getContainer()!!.getChildAt(2) as ScrollView).getChildAt(0) as android.view.ViewGroup
        assertEquals(13, list.childCount)
        // The first button is English under key "en". One tap must call back exactly once and
        // dismiss the dialog.
        list.getChildAt(0).performClick()
        assertEquals(listOf("en=English"), got)
        assertFalse(dlg.isShowing)
    }

    @Test
    fun addedTextLinkAndButtonFollowTheMessage() {
        // A DC dialog has four children before anything is added, so the text, link and button
        // land at 4, 5 and 6.
        val dlg = open(DC)
        var runs = 0
        dlg.addText("plain")
        dlg.addLinkText("link") { runs++ }
        dlg.addButton("ok") { runs += 10 }
        val c = dlg.getContainer()!!
        assertEquals(7, c.childCount)
        assertEquals("plain", text(c.getChildAt(4)))
        val link = c.getChildAt(5) as TextView
        (link.text as Spanned).getSpans(0, 4, ClickableSpan::class.java).single().onClick(link)
        assertEquals(1, runs)
        // The button adds 10, so 11 shows each action ran exactly once. Unlike a language tap, it
        // leaves the dialog open.
        c.getChildAt(6).performClick()
        assertEquals(11, runs)
        assertTrue(dlg.isShowing)
    }
}
