/*
 * Sets the loading-status text to the disconnect message when the listener's start callback fires;
 * the finish callback does nothing.
 */
package mirotia.almasvpn.vpn.mainApp

import android.view.View
import android.widget.TextView
import callbacks.StatusListener
import mirotia.almasvpn.vpn.R

class DisconnectingTextCallback(private val view: View, private val fragment: MainFragment) : StatusListener {

    override fun onFinished() {
    }

    override fun onStarted() {
        view.findViewById<TextView>(R.id.text_loading_status).text = fragment.getString(R.string.loading_status_disconnect)
    }

}
