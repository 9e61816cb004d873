package mirotia.almasvpn.vpn.mainApp

import callbacks.TaskListener

/**
 * A no-op listener for calls that require a TaskListener.
 */
class EmptyCallback : TaskListener {

    override fun onFinished() {
    }

    override fun onStarted() {
    }

}
