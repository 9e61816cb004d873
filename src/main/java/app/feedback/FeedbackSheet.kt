/*
 * Runs a two-step rating flow inside a bottom sheet whose own view is a bare LinearLayout with a
 * fixed id, into which child fragments are swapped. A RatingFragment goes in first, with a
 * listener that routes on the star count, and low counts swap in a TextInputFragment wired to
 * EmailListener. Every path ends in dismiss(), and that is the only way the sheet closes, since it
 * is made non-cancelable.
 */
package app.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import mirotia.almasvpn.vpn.R
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A high rating calls onOpenGooglePlay. A low rating leads to a text input, whose text goes to
 * onSendEmail. A sheet that the system restores has lost both callbacks, so it closes itself.
 */
class FeedbackSheet (

    val onOpenGooglePlay: () -> Unit = {},
    val onSendEmail: (String) -> Unit = {}

) : BottomSheetDialogFragment() {
    companion object

    interface FeedbackListener {
        fun onSubmit(stars: Int, text: String?)
        fun onDismiss()
    }
    // Ignores null or empty text and leaves the sheet open, so onSendEmail runs and the sheet
    // closes only once some text arrives.
    private class EmailListener(val sheet: FeedbackSheet) : FeedbackListener {
        override fun onSubmit(stars: Int, text: String?) {
            if (text==null || text.isEmpty()) {
                return;
            }
            sheet.onSendEmail.invoke(text)
            sheet.dismiss()
        }
        override fun onDismiss() {
            sheet.dismiss()
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Back presses and outside taps do not close the sheet; only the listener paths reach
        // dismiss().
        setCancelable(false);
        val rootLayout = LinearLayout(context).apply {
            // The child fragment transactions below target this id, so it must stay equal to the
            // id used in both replace calls.
            id = 10101010;
            var c=this@FeedbackSheet.context;
            if (c!=null) {
                setBackgroundColor(c.getColor(R.color.white));
            }
        }
        // Keeps the soft keyboard shown while the sheet's dialog is up, for the text input step.
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        return rootLayout
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val f=RatingFragment(         object :FeedbackListener{
            override fun onSubmit(stars: Int, text: String?) {

                android.util.Log.i("mteststar", "stars "+ stars);
                // Stars 0 to 3 swap in the text input, e.g. 3 gives TextInputFragment; 4, 5 and
                // any negative value take the else branch to onOpenGooglePlay.
                if (stars >= 0 && stars < 4) {
                    // Show TextInputFragment
                    val f=TextInputFragment(EmailListener(this@FeedbackSheet))
                    val t=this@FeedbackSheet.childFragmentManager.beginTransaction();
                    t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    t.replace(10101010,f).commit();
                }
                else {
                    this@FeedbackSheet.onOpenGooglePlay.invoke()
                    this@FeedbackSheet.dismiss()
                }
            }


            override fun onDismiss() {
                this@FeedbackSheet.dismiss()
            }
        });
        // Placed here because the view with id 10101010 now exists, so the first fragment has a
        // container to attach to.
        val t=this@FeedbackSheet.childFragmentManager.beginTransaction();
        t.replace(10101010,f).commit();
    }

}
