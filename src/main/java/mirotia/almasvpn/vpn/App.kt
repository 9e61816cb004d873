/*
 * Initializes the MMKV key-value store once, when the application process is created.
 */
package mirotia.almasvpn.vpn

import android.app.Application
import com.tencent.mmkv.MMKV

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
