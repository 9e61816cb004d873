package mirotia.almasvpn.vpn.mainApp

import callbacks.StatusListener

/**
 * A no-op listener for calls that require a StatusListener.
 */
class EmptyCallback : StatusListener {

    override fun onFinished() {
    }

    override fun onStarted() {
    }

}
