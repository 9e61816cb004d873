/*
 * Builds a mailto URI with subject REVIEW, the given text URI-encoded as the body and a recipient
 * from StringDecoder.decode. It then opens a mail app chooser through the fragment.
 */
package mirotia.almasvpn.vpn.mainApp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import codec.StringDecoder

class SendReviewEmailAction(private val fragment: MainFragment) : (String) -> Unit {

    override fun invoke(text: String) {
        sendReview(text)
    }

    private fun sendReview(text: String) {
        val uri: Uri = Uri.parse(
            "mailto:?subject=REVIEW&body=" + Uri.encode(text) + "&to=" + StringDecoder.decode("6E@:=6D56=6BF:A6o8>2:=]4@>")
        )
        val i = Intent(Intent.ACTION_VIEW, uri)
        try {
            // An ActivityNotFoundException from starting the chooser is caught and ignored.
            fragment.startIntent(Intent.createChooser(i, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
        }
    }

}
