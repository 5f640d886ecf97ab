/*
 * Sets up process-wide services when the app starts: cache, request layer, session, Crashlytics,
 * analytics, broadcast receivers and the launcher's dynamic shortcuts. The shortcut set depends on
 * the signed-in user's role and country. It is rebuilt when a local sign-in broadcast arrives and
 * removed on sign-out. When memory runs low, the image memory cache is cleared. At the UI-hidden
 * level, a check is also posted 300 ms later, and if no activity is current and the process is no
 * longer visible, it stops the session and empties the caches on the request executor.
 * Connectivity broadcasts start or stop video downloads depending on whether the device is on
 * Wi-Fi.
 */
package com.velnevio.ringmd.application

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import app.cache.AppCache
import app.cache.CacheDirs
import app.api.RequestFacade
import app.api.SettingsRequests
import app.util.IntentUtils
import app.util.NetworkMonitor
import app.util.ResourceHelper
import app.util.AnalyticsTracker

import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric

import com.velnevio.ringmd.datamodel.model.ApiInformation
import com.velnevio.ringmd.datamodel.model.user.Patient
import com.velnevio.ringmd.datamodel.model.user.Provider
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity
import com.velnevio.ringmd.screens.callrequest.AppointmentsActivity
import com.velnevio.ringmd.screens.conversation.ConversationsActivity
import com.velnevio.ringmd.screens.conversation.NotificationsActivity
import com.velnevio.ringmd.screens.doctorslist.ProvidersActivity
import com.velnevio.ringmd.screens.instantcall.InstantCallCallerActivity

class RingApplication : Application() {

    /**
     * Session manager
     */
    private var session: SessionManager? = null
    /**
     * Assigned in onCreate; trimMemoryCheck dereferences it with !!, so onCreate must have
     * assigned it before that runnable runs.
     */
    private var cacheManager: AppCache? = null

    /**
     * Registered with the system in onCreate for the connectivity action; the two receivers below
     * go through LocalBroadcastManager instead, so only in-process broadcasts reach them.
     */
    private val connectivityReceiver = ConnectivityReceiver()
    private var mainHandler: Handler? = null

    private val userInitiatedReceiver = NetworkUserInitiatedReceiver()
    private val sessionReceiver = SessionChangeReceiver()

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()

        // Assigned before the LeakCanary check, so the static context exists even in the analyzer
        // process, where everything after the check is skipped.
        appContext = this

        // LeakCanary runs its heap analysis in a separate process of this app; that process
        // returns here without initialising caches, receivers or analytics.
        if (com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this)) return

        cacheManager = AppCache.getInstance(this)

        RequestFacade.init(this)
        SettingsRequests.syncTime(null)
        CacheDirs.setAppContext(this)

        session = SessionManager.getInstance(this)

        val user = SessionManager.getInstance(this).user

        // A null user or a user without a country leaves the instant-call country untouched.
        if (user?.country != null) {
            BaseActivity.updateInstantCallCountry(user.country!!.code)
        }

        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        val broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this)

        broadcastManager.registerReceiver(userInitiatedReceiver, IntentFilter("com.velnevio.ringmd.ACTION_NETWORK_USER_INITIATED"))

        broadcastManager.registerReceiver(sessionReceiver, IntentFilter().apply {
            addAction("com.velnevio.ringmd.ACTION_SIGNED_IN")
            addAction("com.velnevio.ringmd.ACTION_SIGNED_OUT")
        })

        // Runs after the session is created because refreshShortcuts reads the current user from
        // SessionManager.
        refreshShortcuts()

        Fabric.with(this, Crashlytics())
        AnalyticsTracker.initFacebookLogger(this)

        AnalyticsTracker.logClientPlatform("Android - " + Build.MODEL + " - " + Build.VERSION.RELEASE + " | v1.0.0.6")
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // The trim levels are ordered numerically, with RUNNING_LOW at 10 and UI_HIDDEN at 20.
        // Level 15 (running critical) only clears the image cache, while level 20 or above (UI
        // hidden, background, complete) also schedules the visibility check.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {

            try {
                // Any exception from the image loader is swallowed so the trim callback can never
                // crash the process.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache()
            } catch (e: Exception) {
                // ignored
            }

            if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                AnalyticsTracker.resetEventsIfStale(true)

                // Check again shortly and clear caches if the app is no longer visible
                if (mainHandler == null)
                    // Created lazily on the main looper and reused by later trim calls.
                    mainHandler = Handler(Looper.getMainLooper())

                // Each qualifying trim call posts another check, so several can be queued; each
                // one repeats the visibility test independently.
                mainHandler!!.postDelayed(trimMemoryCheck, 300)
            }
        }
    }

    private val trimMemoryCheck = Runnable {
        // A non-null activity name in the session means an activity came to the foreground during
        // the 300 ms delay, so nothing is cleared.
        if (session!!.activityName != null) return@Runnable // UI appeared before we ran

        // Clear caches if the process is no longer visible
        val myProcess = RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        // Higher importance values mean less important. IMPORTANCE_VISIBLE is 200, so a cached
        // process at 400 is cleared, while a foreground one at 100 is not.
        if (myProcess.importance > RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
            session!!.stopSession()

            // The clearing runs on the request executor rather than the main thread, in a fixed
            // order: memory caches, deferred close, full cache clear, then the request layer.
            RequestFacade.getExecutor().execute {
                cacheManager!!.clearMemoryCaches()
                cacheManager!!.deferClose()
                cacheManager!!.clearAll()
                RequestFacade.clearAll()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    private fun clearShortcuts() {
        try {
            // ShortcutManager exists only from API 25; @TargetApi only silences lint, so this
            // runtime check is what prevents the call on older devices.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                return

            val mgr = getSystemService<ShortcutManager>(ShortcutManager::class.java) ?: return

            mgr.removeAllDynamicShortcuts()
        } catch(t: Throwable) {
            t.printStackTrace()
        }
    }


    @TargetApi(Build.VERSION_CODES.N_MR1)
    private fun refreshShortcuts() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
                return

            val mgr = getSystemService<ShortcutManager>(ShortcutManager::class.java) ?: return

            val shortcuts = ArrayList<ShortcutInfo>()
            val intents = ArrayList<Intent>()

            val user = SessionManager.getInstance(this).user

            // Patients and users whose role is "public" get one extra shortcut. If the user is
            // null and isPatient returns false, user!! throws; the Throwable catch below swallows
            // it and the existing dynamic shortcuts stay unchanged.
            if (Patient.isPatient(user) || user!!.role!!.equals("public", ignoreCase = true)) {

                // Users in an instant-call country get the call shortcut; all other patient or
                // public users get the provider directory shortcut instead.
                if (user.country != null && ApiInformation.isInstantCallCountry(user.country!!.code)) {

                    intents.clear()
                    intents.add(Intent(this, InstantCallCallerActivity::class.java).apply {
                        action = Intent.ACTION_VIEW
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        putExtra("X_STARTING_SYMPTOM_SCREEN", true)
                    })
                    prependHomeIntent(intents, InstantCallCallerActivity::class.java)
                    // The shortcut id comes from a string resource, so the same shortcut keeps its
                    // id across rebuilds.
                    shortcuts.add(ShortcutInfo.Builder(this, getString(R.string.shortcut_call_a_doctor))
                            .setShortLabel(getString(R.string.instant_call)).setLongLabel(getString(R.string.call_now))
                            .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_call))
                            .setIntents(intents.toTypedArray()).build())

                } else {

                    //A shortcut to the Directory
                    intents.clear()
                    intents.add(Intent(this, ProvidersActivity::class.java).apply {
                        action = Intent.ACTION_VIEW
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    })
                    prependHomeIntent(intents, ProvidersActivity::class.java)
                    shortcuts.add(ShortcutInfo.Builder(this, getString(R.string.shortcut_directory))
                            .setShortLabel(getString(R.string.drawer_directory)).setLongLabel(getString(R.string.providers_directory))
                            .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_directory)).setIntents(intents.toTypedArray()).build())
                }
            }

            //A shortcut to the Appointments
            intents.clear()
            intents.add(Intent(this, AppointmentsActivity::class.java).apply {
                action = Intent.ACTION_VIEW
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            })
            prependHomeIntent(intents, AppointmentsActivity::class.java)
            shortcuts.add(ShortcutInfo.Builder(this, getString(R.string.shortcut_appointments))
                    .setShortLabel(getString(R.string.drawer_appointments)).setLongLabel(getString(R.string.drawer_appointments))
                    .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_appointments)).setIntents(intents.toTypedArray()).build())

            // Providers additionally get a Messages shortcut; a user who is both patient and
            // provider gets both role-specific entries.
            if (Provider.isProvider(user)) {

                //A shortcut to the Messages
                intents.clear()
                intents.add(Intent(this, ConversationsActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                })
                prependHomeIntent(intents, ConversationsActivity::class.java)
                shortcuts.add(ShortcutInfo.Builder(this, getString(R.string.shortcut_messages))
                        .setShortLabel(getString(R.string.drawer_messages)).setLongLabel(getString(R.string.drawer_messages))
                        .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_messages)).setIntents(intents.toTypedArray()).build())
            }

            //A shortcut to Notifications
            val i2 = Intent(this, IntentUtils.getHomeActivityClass(this)).apply {
                action = Intent.ACTION_VIEW
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            val i3 = Intent(this, ConversationsActivity::class.java).apply {
                action = Intent.ACTION_VIEW
            }
            val i4 = Intent(this, NotificationsActivity::class.java).apply {
                action = Intent.ACTION_VIEW
            }

            // The intent array acts as a back stack: home clears the task, conversations sits
            // above it, and notifications is opened on top. Unlike the other shortcuts, it always
            // includes home without comparing against the target.
            shortcuts.add(ShortcutInfo.Builder(this, getString(R.string.shortcut_notifications))
                    .setShortLabel(getString(R.string.notifications)).setLongLabel(getString(R.string.notifications))
                    .setIcon(Icon.createWithResource(appContext, R.mipmap.ic_notifications))
                    .setIntents(arrayOf(i2, i3, i4))
                    .build())

            // This replaces the whole dynamic set. For example, a patient in an instant-call
            // country ends up with Call, Appointments and Notifications, while a provider who is
            // not a patient gets Appointments, Messages and Notifications.
            mgr.dynamicShortcuts = shortcuts
        } catch(t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Puts an intent for the home activity first in the list, unless [cls] is the home activity
     */
    private fun prependHomeIntent(intents: MutableList<Intent>, cls: Class<*>) {
        // With home being ProvidersActivity, the Directory shortcut keeps its single intent. Any
        // other target becomes [home, target], so pressing back from the target returns to home.
        if (IntentUtils.getHomeActivityClass(this) != cls) intents.add(0, Intent(this, IntentUtils.getHomeActivityClass(this)).apply {
            action = Intent.ACTION_VIEW
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        })
    }

    inner class ConnectivityReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // The monitor is notified before Wi-Fi is queried. Any change that leaves the device
            // off Wi-Fi stops the resource download.
            NetworkMonitor.onConnectivityChanged(context, intent)

            if (NetworkMonitor.isOnWifi(context))
                ResourceHelper.downloadMissingVideos(this@RingApplication)
            else
                ResourceHelper.stopResourceDownload(this@RingApplication)
        }
    }

    private inner class NetworkUserInitiatedReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // A user-initiated network action passes false here, whereas the UI-hidden trim path
            // passes true.
            AnalyticsTracker.resetEventsIfStale(false)
        }
    }

    inner class SessionChangeReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // An empty or missing action is ignored; actions other than the two below fall through
            // the when without effect.
            if (TextUtils.isEmpty(intent.action)) return

            when (intent.action) {

                "com.velnevio.ringmd.ACTION_SIGNED_OUT" -> clearShortcuts()

                "com.velnevio.ringmd.ACTION_SIGNED_IN" -> refreshShortcuts()
            }

        }
    }

    companion object {

        /**
         * Holds the application instance from the start of onCreate; it is null before that.
         */
        @SuppressLint("StaticFieldLeak") var appContext: Context? = null

        var component: com.squareup.leakcanary.RefWatcher? = null

        /**
         * Looked up through AppCache on every access, using appContext, so it depends on onCreate
         * having run first.
         */
        @JvmStatic
        val apiInformation: ApiInformation
            get() = AppCache.getInstance(appContext).apiInformation

        // Instantiated once when the class is loaded
        init {
            ApiInformation()
        }
    }
}
