/*
 * Supplies the object returned by OpenCore.getInstance instead of constructing a new OpenCore.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import mirotia.almasvpn.vpn.v2.util.OpenCore

/**
 * Lazy factory for [MainViewModel.lib].
 */
internal object LibInit : () -> OpenCore {
    override fun invoke(): OpenCore = OpenCore.getInstance()
}
