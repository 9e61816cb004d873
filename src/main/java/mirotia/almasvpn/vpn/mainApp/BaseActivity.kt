/*
 * Hosts the app's single activity: it swaps fragments into one container, drives interstitial and
 * rewarded ads through the FairBid SDK, starts and stops the V2Ray VPN service, and decides when
 * the app closes itself. initSdk must succeed before any ad listener exists, because its
 * mediationStarted callback installs both listeners and sets sdkReady, which loadInterstitial
 * checks. Every ad callback forwards its event to the first fragment in supportFragmentManager,
 * cast to AdFragment, and some also toggle showingAd. onPause and onDestroy read showingAd,
 * showingDialog, killJob and restarting to choose between doing nothing, a plain close, a delayed
 * kill, or a forced close that ends the process. attachBaseContext applies a stored language, and
 * onCreate and onStart pin the font scale to 1.0.
 */
package mirotia.almasvpn.vpn.mainApp

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import ads.AdFragment
import ads.AdPlacement
import com.fyber.FairBid
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import mirotia.almasvpn.vpn.R
import mirotia.almasvpn.vpn.v2.service.V2RayServiceManager
import mirotia.almasvpn.vpn.v2.util.MmkvManager
import mirotia.almasvpn.vpn.v2.util.Utils
import mirotia.almasvpn.vpn.v2.viewmodel.MainViewModel
import mirotia.almasvpn.vpn.v2.viewmodel.VPNState
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Declared open, but restartActivity always relaunches BaseActivity itself, not a subclass; the
 * FragmentHost contract is met by replaceFragment.
 */
open class BaseActivity : AppCompatActivity(), FragmentHost {

    /**
     * Set true only inside initSdk's mediationStarted callback; once true, later initSdk calls
     * report success at once without reconfiguring, and loadInterstitial does nothing while it is
     * false.
     */
    private var sdkReady = false
    /**
     * Gates only the Toast in showMessage; the message is logged either way.
     */
    private var toastsEnabled = false
    /**
     * True from an ad show until its hide or show failure; while true, onPause skips closeApp and
     * onDestroy force-closes.
     */
    private var showingAd = false
    /**
     * Written only through setShowingDialog and read only by onPause, which skips closeApp while
     * it is true.
     */
    private var showingDialog = false
    /**
     * Pending delayed force-close from onPause; onResume cancels it, and onDestroy force-closes if
     * it is still active.
     */
    private var killJob: Job? = null
    /**
     * Set by restartActivity before finish so that onDestroy returns before its close checks.
     */
    private var restarting = false
    private val viewModel: MainViewModel by viewModels()

    /**
     * Installed once from initSdk's mediationStarted; each callback disables auto requesting for
     * its placement again, so new loads happen only through explicit requests such as
     * loadInterstitial.
     */
    private fun initInterstitialListener() {
        Interstitial.setInterstitialListener(object : InterstitialListener {
            override fun onAvailable(placementId: String) {
                showMessage("inter loaded")

                Interstitial.disableAutoRequesting(placementId)
                // Only the first fragment in the manager's list gets the event; with no fragment
                // attached the event is dropped.
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onInterstitialAvailable(placementId)
                }
            }

            override fun onHide(placementId: String) {
                showMessage("inter hide")
                Interstitial.disableAutoRequesting(placementId)
                // Clearing the flag lets the next onPause call closeApp again.
                showingAd = false
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onInterstitialHide(placementId)
                }
            }

            override fun onRequestStart(placementId: String, requestId: String) {
                Interstitial.disableAutoRequesting(placementId)
                showMessage("inter request start - id : $placementId")
            }

            override fun onShow(placementId: String, impressionData: ImpressionData) {
                showMessage("inter show")
                Interstitial.disableAutoRequesting(placementId)
                // showInterstitial already sets this before calling show; setting it here keeps
                // the flag true for any show the SDK reports.
                showingAd = true
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onInterstitialShow()
                }
            }

            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                showingAd = false
                showMessage("inter show failed")
                Interstitial.disableAutoRequesting(placementId)
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onInterstitialShowFailed(placementId)
                }
            }

            override fun onUnavailable(placementId: String) {
                showMessage("inter load failed placementID : $placementId")
                Interstitial.disableAutoRequesting(placementId)
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onInterstitialUnavailable(placementId)
                }
            }

            override fun onClick(placementId: String) {
            }
        })
    }

    /**
     * Rewarded events are forwarded like the interstitial ones, but auto requesting is not
     * disabled again here and onUnavailable reaches no fragment.
     */
    private fun initRewardedListener() {
        Rewarded.setRewardedListener(object : RewardedListener {
            override fun onAvailable(placementId: String) {
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onRewardedAvailable()
                }
            }

            // The SDK's completed flag is passed to the fragment unchanged.
            override fun onCompletion(placementId: String, completed: Boolean) {
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onRewardedCompletion(completed)
                }
            }

            override fun onHide(placementId: String) {
                showingAd = false
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onRewardedHide()
                }
            }

            override fun onShow(placementId: String, impressionData: ImpressionData) {
                showingAd = true
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onRewardedShow()
                }
            }

            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                showingAd = false
                val fragment = supportFragmentManager.fragments.firstOrNull()
                if (fragment != null) {
                    (fragment as AdFragment).onRewardedShowFailed()
                }
            }

            override fun onUnavailable(placementId: String) {

                Logger.log("")
            }

            override fun onClick(placementId: String) {
            }

            override fun onRequestStart(placementId: String, requestId: String) {
            }
        })
    }

    /**
     * Reads the current language (locales[0] from API 24 (N) on, the older locale field before)
     * and changes the configuration only when the language differs. For example, with current "en"
     * and a requested "de", the default Locale and the configuration switch to "de"; with "de"
     * already active nothing is touched. The same context is returned with its resources updated
     * in place.
     */
    fun updateLocale(context: Context, locale: Locale): Context {
        val config = context.resources.configuration
        val lang = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            config.locales[0].language
        else
            config.locale.language

        // Only the language is compared; attachBaseContext builds the Locale with an empty
        // country.
        if (lang != locale.language) {
            Locale.setDefault(locale)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale)
            } else {
                config.locale = locale
            }
            context.resources.updateConfiguration(
                config, context.resources.displayMetrics
            )
        }
        return context
    }

    /**
     * Without force it finishes the task and all affinity activities and stops the view model's
     * broadcast listening, leaving the process and the VPN service as they are.
     */
    fun closeApp(force: Boolean = false) {
        Logger.log("close app called")
        finishAndRemoveTask()
        finishAffinity()
        viewModel.stopListenBroadcast()
        // resetVpnState must run before exitProcess, since nothing after exitProcess executes.
        if (force) {
            resetVpnState()
            exitProcess(0)
        }
    }

    /**
     * Visits every inter and rewarded placement in the digitalTurbine config; it returns silently
     * when the config chain is null, and each listed id must be non-null because of the !!
     * operator.
     */
    fun disableAutoRequests() {
        val digitalTurbine = viewModel.versionConfig.value?.adService?.digitalTurbine ?: return
        digitalTurbine.inter?.forEach {
            Logger.log("disabling auto request inter ${it.id}")

            Interstitial.disableAutoRequesting(it.id!!)
        }
        digitalTurbine.rewarded?.forEach {
            Rewarded.disableAutoRequesting(it.id!!)
        }
    }

    fun clearFragmentBackStack() {
        // Each pop is synchronous, so the count drops by one per iteration until the stack is
        // empty.
        while (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        }
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }


    /**
     * Language part only, such as "en", taken from the current resources locale.
     */
    fun getLanguageCode(): String {
        return getCurrentLocale().language
    }


    fun getCurrentLocale(): Locale {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales.get(0)
        } else {
            resources.configuration.locale
        }
    }

    /**
     * Same first-fragment lookup that the ad callbacks use; null when no fragment is attached.
     */
    fun getTopFragment(): AdFragment? {
        return supportFragmentManager.fragments.firstOrNull() as AdFragment?
    }

    /**
     * With this behavior a swipe shows the bars briefly and they hide again on their own.
     */
    fun hideSystemBars() {
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)!!

        // Configure the behavior of the hidden system bars.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Hide both the status bar and the navigation bar.
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Sets the same swipe behavior as hideSystemBars, so either call leaves the controller
     * configured identically.
     */
    fun showSystemBars() {
        val windowInsetsController =
            WindowCompat.getInsetsController(window, window.decorView)!!

        // Configure the behavior of the hidden system bars.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Show both the status bar and the navigation bar.
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * When the ad switch is off or the app id is empty it returns without calling fairBidListener,
     * so callers get no callback in those cases. After one success, later calls call
     * mediationStarted immediately.
     */
    fun initSdk(fairBidListener: FairBidListener) {
        Logger.log("initial sdk called -- ${FairBid.getSdkVersion()}")
        // "!= true" treats a missing config the same as a switch set to false.
        if (viewModel.versionConfig.value?.switch != true) {
            showMessage("ad switch is off")
            return
        }

        if (sdkReady) {
            fairBidListener.mediationStarted()
            return
        }

        val appId = viewModel.versionConfig.value?.adService?.digitalTurbine?.id
        if (appId?.isEmpty() == true) {
            showMessage("App id is empty")
            return
        }
        Logger.log("initializing DT - app id - $appId")
        showMessage("initializing DT SDK : $appId")
        // Auto requesting is turned off globally here; ads load only through the explicit request
        // calls in loadInterstitial and loadRewarded.
        FairBid.configureForAppId(appId).enableLogs().disableAutoRequesting()
            .withFairBidListener(object : FairBidListener {
                override fun mediationFailedToStart(error: String, code: Int) {
                    Logger.log("INITIAL SDK mediationFailedToStart")
                    fairBidListener.mediationFailedToStart(error, code)
                }

                // Listeners are installed and sdkReady is set before the caller is notified, so
                // the caller can load ads from inside its own mediationStarted.
                override fun mediationStarted() {
                    Logger.log("INITIAL SDK mediationStarted")
                    disableAutoRequests()
                    InneractiveAdManager.setLogLevel(Log.DEBUG)
                    InneractiveAdManager.setGdprConsent(true)
                    InneractiveAdManager.currentAudienceIsAChild()
                    initInterstitialListener()
                    initRewardedListener()
                    sdkReady = true
                    fairBidListener.mediationStarted()

                }


                // Per-network start results are ignored; only overall mediation start or failure
                // reaches the caller.
                override fun onNetworkFailedToStart(mediatedNetwork: MediatedNetwork, error: String) {
                }

                override fun onNetworkStarted(mediatedNetwork: MediatedNetwork) {

                }
            })
            .start(this@BaseActivity)
    }

    /**
     * False when the view model has no placement for this slot or the placement has no id.
     */
    fun isInterstitialAvailable(adPlacement: AdPlacement): Boolean {
        val placement = viewModel.getAdPlacement(adPlacement)?.id ?: return false
        return Interstitial.isAvailable(placement)
    }

    /**
     * The request is sent only if nothing is already loaded for the placement; the outcome arrives
     * later through the interstitial listener's onAvailable or onUnavailable.
     */
    fun loadInterstitial(adPlacement: AdPlacement) {
        if (!sdkReady) {
            return
        }
        val placement = viewModel.getAdPlacement(adPlacement)
        Logger.log("load inter called $placement")
        if (placement != null) {
            if (placement.id == null) {
                return
            }
            val placementId = placement.id!!
            Interstitial.disableAutoRequesting(placementId)
            if (!Interstitial.isAvailable(placementId)) {
                Logger.log("inter request ID : $placementId ")

                Interstitial.request(placementId)
                Interstitial.disableAutoRequesting(placementId)
            }
        }
    }

    /**
     * Always uses the Rewarded placement and, unlike loadInterstitial, does not check sdkReady.
     */
    fun loadRewarded() {
        val placement = viewModel.getAdPlacement(AdPlacement.Rewarded)
        Logger.log("load rewarded called ")
        if (placement != null) {
            if (placement.id == null) {
                return
            }
            val placementId = placement.id!!
            val isAvailable = Rewarded.isAvailable(placementId)
            if (!isAvailable) {
                Logger.log("rewarded request ID : $placementId ")
                Rewarded.disableAutoRequesting(placementId)
                Rewarded.request(placementId)
            }
        }
    }

    /**
     * The fragment always gets a new argument Bundle, replacing any earlier arguments; "data_str"
     * and "data_int" are added only when non-null. With removeFromStack true no back-stack entry
     * is added, so Back cannot return to the replaced fragment.
     */
    override fun replaceFragment(fragment: Fragment, removeFromStack: Boolean, dataStr: String?, dataInt: Int?) {
        val bundle = Bundle()
        dataStr?.let {
            bundle.putString("data_str", dataStr)
        }
        dataInt?.let {
            bundle.putInt("data_int", dataInt)
        }
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        // Order is enter, exit, popEnter, popExit: forward navigation slides in from the right and
        // Back reverses it.
        transaction.setCustomAnimations(
            R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right
        )
        transaction.replace(R.id.container, fragment)
        if (!removeFromStack) {
            transaction.addToBackStack(null)
        }
        // commit is asynchronous, so the fragment is not attached yet when this method returns.
        transaction.commit()
    }

    fun popFragment() {
        supportFragmentManager.popBackStackImmediate()
    }

    /**
     * CLEAR_TASK together with NEW_TASK removes every activity in the task before the new
     * BaseActivity starts. The finished instance's onDestroy then closes nothing.
     */
    fun restartActivity() {
        val intent = Intent(this, BaseActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // The flag is set before finish so that it is already true when onDestroy runs.
        restarting = true
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Every configuration change delivered here relaunches the whole activity instead of
        // adjusting the current one.
        restartActivity()
        Logger.log("onConfigurationChanged ${newConfig.uiMode}")
    }

    fun setShowingDialog(state: Boolean) {
        Logger.log("set showing dialog showingdialog = $state")
        showingDialog = state
    }

    /**
     * Does nothing, and leaves showingAd unchanged, unless an ad is already loaded for the
     * placement.
     */
    fun showInterstitial(adPlacement: AdPlacement) {
        val placement = viewModel.getAdPlacement(adPlacement)
        Logger.log("Show inter $placement")
        if (placement != null) {
            val placementId = placement.id ?: return
            if (Interstitial.isAvailable(placementId)) {
                Logger.log("Showing inter $placement")
                // Setting the flag before show means an onPause that follows the ad taking the
                // screen does not call closeApp.
                showingAd = true

                Interstitial.show(placementId, this)
            }
        }
    }

    fun showMessage(msg: String) {
        Logger.log(msg)
        if (toastsEnabled) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts only when MMKV holds a non-empty SELECTED_SERVER; a null storage or a missing key
     * means no start.
     */
    fun startV2ray() {
        Logger.log("Startv2ray called")
        val selectedServer = MmkvManager.mainStorage?.decodeString("SELECTED_SERVER")
        if (!selectedServer.isNullOrEmpty()) {
            V2RayServiceManager.startV2Ray(this)
        }
    }

    /**
     * Starts V2Ray, waits 200 ms, then resetVpnState stops the service and marks NOT_CONNECTED.
     * The coroutine runs in lifecycleScope, so if the activity is destroyed during the delay the
     * reset does not run.
     */
    fun startVpnDelayed() {
        viewModel.addFakeServer()
        lifecycleScope.launch {
            startV2ray()
            delay(200)
            resetVpnState()
        }
    }

    /**
     * Clears killOnClose so that onPause will not schedule a delayed kill, resets the pre-server
     * state, marks NOT_CONNECTED, and stops the service.
     */
    fun resetVpnState() {
        viewModel.killOnClose.value = false
        viewModel.resetPreServerState()
        viewModel.vpnState.value = VPNState.NOT_CONNECTED
        Utils.stopVService(this)
    }

    override fun onBackPressed() {
        // The top fragment is notified first; the default handling then pops the back stack or
        // finishes the activity.
        getTopFragment()?.handleBackPress()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base)
        val configuration: Configuration = resources.getConfiguration()
        // Pins text scale to the default: with density 2.75 the recomputed scaledDensity is 1.0 ×
        // 2.75 = 2.75, whatever font size the user has set.
        configuration.fontScale = 1.0f
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
        // Only a fresh start counts an app open and shows the splash screen; on recreation the
        // fragment manager restores the existing fragments.
        if (savedInstanceState == null) {
            Logger.log("create base activity ====")
            viewModel.incrementOpenApp()
            clearFragmentBackStack()
            // removeFromStack is true, so Back from the splash has no earlier fragment to return
            // to.
            replaceFragment(SplashFragment(), true)
        }


    }

    override fun onDestroy() {
        Logger.log("on destroy called")
        // Returning the result of super.onDestroy() skips every close check on the restart path.
        if (restarting) return super.onDestroy()
        // Otherwise any one of these three checks force-closes. The first closeApp(true) ends the
        // process, so later checks never run.
        if (showingAd) {
            closeApp(true)
        }
        // A null isRunning value counts as not running and force-closes.
        if (viewModel.isRunning.value != true) {
            closeApp(true)
        }
        killJob?.let { job ->
            if (job.isActive) {
                closeApp(true)
            }
        }
        super.onDestroy()
    }

    /**
     * Any earlier kill job is cancelled first, so at most one delayed kill is pending.
     */
    override fun onPause() {
        Logger.log("mylifecycletag onPause called")
        killJob?.let {
            if (it.isActive)
                killJob?.cancel()
        }
        if (viewModel.killOnClose.value == true) {
            Logger.log("killOnClose is true")
            // The Default-dispatcher scope is not tied to the lifecycle, so the 5000 ms timer
            // keeps running after pause. closeApp itself is launched back on lifecycleScope, and
            // onResume within those 5 seconds cancels it.
            val job = CoroutineScope(Dispatchers.Default).launch {
                delay(5000)
                lifecycleScope.launch {
                    closeApp(true)
                }
            }
            killJob = job
        } else {
            // Plain close without force: the activity and task are finished, but the process and
            // VPN service are left running.
            if (!showingAd && !showingDialog) {
                Logger.log("showingAd and  showingDialog condition")
                closeApp()
            }
        }
        super.onPause()
    }

    override fun onResume() {
        Logger.log("mylifecycletag onResume called")
        // Coming back before the delayed kill fires keeps the app alive.
        killJob?.cancel()
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Repeats the onCreate font pin each time the activity becomes visible.
        val configuration: Configuration = resources.getConfiguration()
        configuration.fontScale = 1.0f
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        metrics.scaledDensity = configuration.fontScale * metrics.density
        baseContext.resources.updateConfiguration(configuration, metrics)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
    }


    /**
     * Reads "lang" from the "lang-vpnApp" preferences. A missing or empty value keeps the system
     * locale, while a value such as "de" wraps the base context through updateLocale with
     * Locale("de", ""). When newBase is null, super.attachBaseContext is not called.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            val lang = newBase.getSharedPreferences("lang-vpnApp", MODE_PRIVATE)
                .getString("lang", "")
            if (lang.isNullOrEmpty()) {
                super.attachBaseContext(newBase)
            } else {
                val locale = Locale(lang, "")
                super.attachBaseContext(updateLocale(newBase, locale))
            }
        }
    }
}
