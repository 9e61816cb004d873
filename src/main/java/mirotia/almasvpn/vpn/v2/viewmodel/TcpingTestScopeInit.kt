/*
 * Builds a scope on Dispatchers.IO with its own Job, so it runs until cancel is called on it and
 * its coroutines use the IO thread pool.
 */
package mirotia.almasvpn.vpn.v2.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Lazy factory for [MainViewModel.tcpingTestScope].
 */
internal object TcpingTestScopeInit : () -> CoroutineScope {
    override fun invoke(): CoroutineScope = CoroutineScope(Dispatchers.IO)
}
