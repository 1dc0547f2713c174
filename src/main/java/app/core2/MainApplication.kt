package app.core2

import A0.c_2
import H.b_2
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.widget.Toast
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.e_2
import androidx.lifecycle.u_2
import app.main.MainActivity
import auth.AuthManager
import auth.AuthTask
import callbacks.ResultCallback
import com.google.ar.core.ArCoreApk
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.pushwoosh.inapp.view.l_2
import com.welriria.apis.AccessDialogFragment
import com.welriria.apis.AlertClickListener
import com.welriria.apis.BackgroundTask
import com.welriria.apis.MessageFragment
import com.welriria.apis.OnboardingFragment
import com.welriria.apis.ResortConfigCallback
import i.g_2
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.internal.connection.RealCall
import plist.Dictionary
import state.AppState

/**
 * Static state lives in the companion and is shared by the whole process.
 */
class MainApplication(base: Context) : ContextWrapper(base), e_2, Application.ActivityLifecycleCallbacks {

    override fun c(owner: u_2) {
        isAppForeground = false
        AppContext.getInstance().pause(2)
        broadcastEvent(".appToBackground", -1, null)
    }

    /**
     * The storage mode is re-selected from pref_useCloud only when cloudFirstRun is stored and no
     * state is set yet.
     */
    override fun i() {
        isAppForeground = true
        AppContext.getInstance().resume()
        val prefs = AppPrefs.prefs
        if (prefs.contains("cloudFirstRun") && currentState == null) {
            setUseCloud(AppPrefs.getIntFromString("pref_useCloud"))
        }
        DeviceRegistry.getInstance().refresh()
        broadcastEvent(".appToForeground", -1, null)
    }

    /**
     * Only visibility is cleared here. isAppForeground is changed by the foreground and background
     * callbacks.
     */
    override fun m(owner: u_2) {
        isAppVisible = false
    }

    /**
     * currentActivity tracks only MainActivity. Toasts and alerts do nothing while it is null.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is MainActivity) {
            currentActivity = activity
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (activity is MainActivity) {
            currentActivity = null
        }
    }

    /**
     * resumedActivities keeps resume order, so the last element is the most recently resumed.
     */
    override fun onActivityPaused(activity: Activity) {
        resumedActivities.remove(activity)
        if (!resumedActivities.isEmpty()) {
            val foreground = resumedActivities[resumedActivities.size - 1]
        }
    }

    override fun onActivityPostResumed(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // The contains check keeps each activity listed once even if it resumes again.
        if (!resumedActivities.contains(activity)) {
            resumedActivities.add(activity)
        }
        val foreground = resumedActivities[resumedActivities.size - 1]
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * Runs only for the tracked MainActivity. A changed versionNumber wins over the email prompt
     * in the same start.
     */
    override fun onActivityStarted(activity: Activity) {
        if (activity == currentActivity) {
            if (AppPrefs.getInt("versionNumber") != versionNumber) {
                if (!isCloudMode) {
                    // Passes whether any version was stored before.
                    val fragment = OnboardingFragment.newInstance(AppPrefs.prefs.contains("versionNumber"))
                    if (fragment != null) {
                        currentActivity!!.addFragment(fragment, "obvc")
                        AppPrefs.putDate("pagesDate", fragment.pagesDate)
                    }
                }
                // Stored even in cloud mode, so the version branch runs once per version change.
                AppPrefs.putInt(versionNumber, "versionNumber")
                AppPrefs.remove("configurationValidDate_1")
            } else if ((storage!!.settings.get("addressCollectionDictionary") as Dictionary?) != null) {
                val emailDate = AppPrefs.getDate("emailCheckDate")
                // The prompt depends on emailCheckDate and stops once providedEmail is set.
                if (!AppUtils.isSameDay(null, emailDate) && !AppPrefs.getBoolean("providedEmail")) {
                    val fragment = AccessDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("pageTitle", "")
                    fragment.setArguments(bundle)
                    currentActivity!!.addFragment(fragment, "dialog")
                }
            }
        }
    }

    override fun onActivityStopped(activity: Activity) {}

    /**
     * Launch work runs once per process; hasLaunched guards it.
     */
    override fun v(owner: u_2) {
        if (!hasLaunched) {
            if (!isCloudMode) {
                val manager = PushwooshManager.getInstance()
                val callback = PushCallback(manager, 1)
                manager.pushwoosh.registerForPushNotificationsWithoutPermission(callback)
                if (arAvailabilityCode == 17) {
                    TicketManager.update()
                }
            }
            DeviceRegistry.getInstance().refresh()
            hasLaunched = true
        }
    }

    companion object {
        @JvmStatic var density = 0f
        @JvmStatic var instance: MainApplication? = null
        @JvmStatic var storage: ResortSeasonState? = null
        @JvmStatic var currentState: AppState? = null
        @Volatile @JvmStatic var isInitialized = false
        @JvmStatic var appContext: Context? = null
        @JvmStatic var appResources: Resources? = null
        @JvmStatic var connectivityManager: ConnectivityManager? = null
        @JvmStatic var configDictionary: Dictionary? = null
        @JvmStatic var sessionToken = ""
        @JvmStatic var deviceId = ""
        @JvmStatic var userId = ""
        @JvmStatic var resourcePackage = ""
        @JvmStatic var versionNumber = 0
        @JvmStatic var storageDir: File? = null
        @JvmStatic var sessionCount = 0
        @JvmStatic var isAppVisible = true
        @JvmStatic var isAppForeground = false
        @JvmStatic var hasActiveSession = false
        @JvmStatic var isSignedIn = false
        @JvmStatic var installationId: String? = null
        @JvmStatic var hasLaunched = false
        /**
         * 24 * 60 * 60 * 1000.
         */
        @JvmStatic val oneDayMillis = 86400000L
        @JvmStatic val transparentColorDrawable: ColorDrawable = ColorDrawable(0)
        @JvmStatic var transparentDrawable = false
        @JvmStatic val mainHandler: Handler = Handler(Looper.getMainLooper())
        @JvmStatic var currentActivity: MainActivity? = null
        /**
         * 3 is only the initial capacity.
         */
        @JvmStatic val resumedActivities = ArrayList<Activity>(3)
        @JvmStatic val activityTracker = ActivityTracker()
        @JvmStatic var localBroadcaster: c_2? = null
        @JvmStatic var isDebugMode = false
        @JvmStatic var isCloudMode = false
        @JvmStatic var isOffline = false
        @JvmStatic var isTrackingEnabled = false
        @JvmStatic var isFirstLaunch = false
        @JvmStatic var isAdsDisabled = false
        @JvmStatic var analytics: FirebaseAnalytics? = null
        @JvmStatic var firebaseAuth: FirebaseAuth? = null
        @JvmStatic var requiresRefresh = false
        @JvmStatic var pendingRequest: RealCall? = null
        @JvmStatic var networkCache: NetworkCache? = null
        @JvmStatic var pendingScreen: String? = null
        @JvmStatic var pendingUrl = ""
        @JvmStatic var arAvailabilityCode = 1
        @JvmStatic var authManager: AuthManager? = null
        @JvmStatic var spinnerFragment: MessageFragment? = null
        @JvmStatic var configCall: RealCall? = null
        @JvmStatic var isTestMode = false

        /**
         * A transient ARCore answer schedules another check after 200 ms. transparentDrawable is
         * true only when the result is supported and arAvailabilityCode is neither 10 nor 18.
         */
        @JvmStatic
        fun checkArCore() {
            val availability = ArCoreApk.getInstance().checkAvailability(appContext)
            if (availability.isTransient) {
                val task = BackgroundTask(5)
                mainHandler.postDelayed(task, 200)
            }
            val code = arAvailabilityCode
            if (availability.isSupported) {
                val supported = (code != 10 && code != 18)
                transparentDrawable = supported
            } else {
                transparentDrawable = false
            }
        }
        
        /**
         * Outside cloud mode, mode 1 or a live network without cloudFirstRun schedules a retry and
         * returns. Otherwise a non-cloud state is stopped and the shared CloudState becomes
         * current.
         */
        @JvmStatic
        fun setUseCloud(mode: Int) {
            if (!isCloudMode && (mode == 1 || isNetworkAvailable() && !AppPrefs.getBoolean("cloudFirstRun"))) {
                RetryScheduler.getInstance().schedule()
                return
            }
            
            val state = currentState
            // Compares the exact class, so a subclass of CloudState would be stopped.
            if (state != null && state.javaClass != CloudState::class.java) {
                currentState!!.stop()
            }
            if (CloudState.instance == null) {
                CloudState.instance = CloudState()
            }
            val cloud = CloudState.instance!!
            
            if (isCloudMode) {
                try {
                    DriveFileUtils.connect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
            cloud.active = false
            currentState = CloudState.instance
            // Saved as a string because it is read back through getIntFromString.
            AppPrefs.prefs.edit().putString("pref_useCloud", 0.toString()).apply()
            AppState.notifyChanged()
        }

        @JvmStatic
        fun sendEvent(event: String) {
            broadcastEvent(event, -1, null)
        }

        @JvmStatic
        fun broadcastEvent(event: String, index: Int, key: Serializable?) {
            val intent = Intent(event)
            intent.putExtra("noteIndex", index)
            if (key != null) {
                intent.putExtra("noteTag", key)
            }
            val broadcaster = localBroadcaster
            if (broadcaster!!.d(intent)) {
                broadcaster.a()
            }
        }

        @JvmStatic
        fun authenticate(token: String?, callback: ResultCallback?) {
            // Nothing is sent while pendingRequest is set.
            if (pendingRequest == null) {
                val id = storage!!.getContactsId()
                val url = "https://api.skiapp.example/api/v1/auth?app_id=$id&auth_id=$userId"
                var postData = ""
                val builder = Request.Builder()
                builder.e(url)
                
                var headers: Headers? = null
                if (token != null) {
                    val headersBuilder = Headers.Builder()
                    headersBuilder.a("RT-Signature", token)
                    headers = headersBuilder.c()
                } else if (isCloudMode) {
                    // The access key is a second token seeded by two characters of the first, with those two swapped in
                    val authToken = AppUtils.buildToken(0, false)
                    // buildToken must return at least 8 characters. Example: 'a' (97) and 'b' (98)
                    // give a seed of 9506.
                    val first = authToken[4]
                    val second = authToken[7]
                    val innerKey = AppUtils.buildToken(first.code * second.code, false)
                    innerKey.setCharAt(4, second)
                    innerKey.setCharAt(7, first)
                    val headersBuilder = Headers.Builder()
                    headersBuilder.a("RT-AccessKey", innerKey.toString())
                    headers = headersBuilder.c()
                    postData = "{\"token\":\"$authToken\"}"
                }
                // Always a POST. The body is empty unless the cloud-mode branch filled it.
                builder.d("POST", RequestBody.c(postData, MediaType.Companion.b("application/json;charset=UTF-8")))
                if (headers != null) {
                    builder.c(headers)
                }
                val request = Request(builder)
                // fetch can return null, leaving pendingRequest null so a later call retries.
                pendingRequest = NetworkCache.fetch(request, RequestCallbackImpl(callback, 0))
            }
        }

        /**
         * Without force, a stored token dated within the last day answers callback(null, null) and
         * skips the refresh. Example: 23 hours old is reused and 25 hours old is refreshed. A
         * missing or unparseable date also refreshes.
         */
        @JvmStatic
        fun refreshAuthToken(force: Boolean, callback: ResultCallback?) {
            if (!force) {
                val token = AppPrefs.getString("appAuthToken")
                val dateStr = AppPrefs.getString("appAuthTokenDate")
                if (token != null && dateStr != null) {
                    val date = DateParser.parse(dateStr)
                    if (date != null && date.after(Date(System.currentTimeMillis() - oneDayMillis))) {
                        callback?.onResult(null, null)
                        return
                    }
                }
            }
            
            val manager = authManager!!
            // The refresh runs after tokenTask completes, on the manager's executor.
            val task = manager.tokenTask.continueWithTask(manager.executor, AuthTask(manager, 0))
            task.addOnCompleteListener(AuthCompleteListener(callback, 0))
        }

        @JvmStatic
        fun fetchResortConfig() {
            // At most one config request is started while configCall is set.
            if (configCall == null) {
                val id = storage!!.getContactsId()
                val url = "https://functions.skiapp.example/getResortConfig?resortId=$id"
                val callback = ResortConfigCallback(1)
                try {
                    val builder = Request.Builder()
                    builder.e(url)
                    val cacheControl = CacheControl.o
                    val cc = cacheControl.toString()
                    if (cc.isEmpty()) builder.c.e("Cache-Control") else builder.b("Cache-Control", cc)
                    val request = Request(builder)
                    request.a()
                    configCall = NetworkCache.fetchCall(0, request, callback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Storage and prefs are wiped first. Then network calls are cancelled, ftp executors
         * stopped and the cache replaced.
         */
        @JvmStatic fun resetSession() {
            storage!!.reset()
            AppPrefs.clear()
            AppUtils.clearCaches()
            val cache = networkCache!!
            val dm = NetworkCache.client.a
            // Cancel every queued and running call
            synchronized(dm) {
                val async = dm.c.iterator()
                while (async.hasNext()) async.next().`this$0`.c()
                val running = dm.d.iterator()
                while (running.hasNext()) running.next().`this$0`.c()
                val sync = dm.e.iterator()
                while (sync.hasNext()) sync.next().c()
            }
            
            val entries = cache.entries
            for (entry in entries) {
                val conn = entry["connection"]
                if (conn is ExecutorService) {
                    conn.shutdownNow()
                }
            }
            // A new list rather than clear(). Handlers still holding old entry maps update maps
            // the cache no longer contains.
            cache.entries = ArrayList()
            
            try {
                // A failure here is logged and the reset continues.
                NetworkCache.client.k.b()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            broadcastEvent(".switchSeason", -1, null)
            AppContext.getInstance().refresh(31)
            DriveFileUtils.instance.reset()
        }

        /**
         * Appends a fixed "Check for Update" shortcut to the given ones. Throws on an empty label
         * or no intent.
         */
        @JvmStatic fun addShortcuts(vararg infoShorts: b_2) {
            val shorts = ArrayList<b_2>(Arrays.asList(*infoShorts))
            val context = appContext
            val info = b_2()
            info.a = context
            info.b = "id1"
            info.d = "Check for Update"
            info.e = IconCompat.a(context, 2131231350)
            // Without an app_urlScheme string resource, getStringByName returns the literal name
            // as the scheme.
            info.c = arrayOf(Intent("android.intent.action.VIEW", Uri.parse(getStringByName("app_urlScheme") + "://shortcut/update")))
            
            if (TextUtils.isEmpty(info.d)) {
                throw IllegalArgumentException("Shortcut must have a non-empty label")
            }
            val intents = info.c
            if (intents != null && intents.size != 0) {
                shorts.add(info)
                // Publishing runs on a new single-thread executor, not the caller's thread.
                Executors.newSingleThreadExecutor().execute(l_2(shorts, 9))
            } else {
                throw IllegalArgumentException("Shortcut must have an intent")
            }
        }
        
        @JvmStatic fun showToast(gravity: Int, message: String?) {
            val activity = currentActivity
            if (activity != null) {
                val htmlMessage = Html.fromHtml("<font color='#ff0000' size='+2'><b>$message</b></font>", 0)
                val toast = Toast.makeText(activity, htmlMessage, Toast.LENGTH_SHORT)
                // A gravity of 0 or below keeps the toast's default position.
                if (gravity > 0) toast.setGravity(gravity, 0, 0)
                toast.show()
            }
        }

        @JvmStatic fun showWarning(title: String, message: String?) {
            val activity = currentActivity
            if (activity != null) {
                val builder = g_2(activity, 2132017472)
                val titled = builder.setTitle(title)
                titled.a.c = 2131231166
                titled.a("OK", AlertClickListener(22))
                if (message != null) {
                    builder.a.g = message
                }
                activity.showAlert(builder.create(), "WarnAlert", false, false)
            }
        }

        /**
         * The title is the exception message. The body is the cause's message when a cause exists.
         */
        @JvmStatic fun showError(exception: Exception) {
            val activity = currentActivity
            if (activity != null) {
                val builder = g_2(activity, 2132017472)
                val titled = builder.setTitle(exception.message)
                titled.a.c = 2131231166
                titled.a("OK", AlertClickListener(21))
                if (exception.cause != null) {
                    builder.a.g = exception.cause!!.message
                }
                activity.showAlert(builder.create(), "ErrorAlert", false, false)
            }
        }

        @JvmStatic fun showNoInternetAlert(title: String) {
            val activity = currentActivity
            // Calls off the main thread are skipped.
            if (activity != null && Looper.getMainLooper().isCurrentThread) {
                val builder = g_2(activity, 2132017472)
                val titled = builder.setTitle(title)
                val params = titled.a
                params.c = 2131231166
                params.g = "There is no internet connection"
                titled.a("OK", AlertClickListener(23))
                activity.showAlert(builder.create(), "ReachableAlert", true, true)
            }
        }

        @JvmStatic fun logGpsEvent(eventType: String) {
            val bundle = Bundle(1)
            bundle.putString("app_gps_event_type", eventType)
            logEvent(bundle, "app_gps_event")
        }

        /**
         * Nothing is logged in cloud mode. Otherwise analytics must be set, or the !! throws.
         */
        @JvmStatic fun logEvent(bundle: Bundle, eventName: String) {
            if (!isCloudMode) {
                val manager = analytics!!.a
                manager.zzh(eventName, bundle)
            }
        }

        @JvmStatic fun logScreenView(screenClass: String, screenName: String) {
            val bundle = Bundle(2)
            bundle.putString("screen_class", screenClass)
            bundle.putString("screen_name", screenName)
            logEvent(bundle, "screen_view")
        }

        /**
         * Any active network counts. Whether it actually reaches the internet is not checked here.
         */
        @JvmStatic fun isNetworkAvailable(): Boolean {
            return connectivityManager!!.activeNetwork != null
        }

        /**
         * Only a non-null parse result replaces the config, stores the raw JSON and clears its
         * valid date. On a parse error the old config stays.
         */
        @JvmStatic fun loadConfiguration(json: String) {
            try {
                val config = AppUtils.parse(json) as Dictionary?
                if (config != null) {
                    configDictionary = config
                    AppPrefs.putString("configurationDictionary_1", json)
                    AppPrefs.putDate("configurationValidDate_1", null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        @JvmStatic fun showAlert(title: String, message: String?, positiveText: String?, negativeText: String?, positiveId: String, negativeId: String?) {
            val activity = currentActivity
            if (activity != null) {
                val builder = g_2(activity, 2132017472)
                builder.a.c = 2131755008
                builder.setTitle(title).a.g = message
                val posListener = GenericClickListener(positiveId, 0)
                builder.b(positiveText, posListener)
                if (negativeText != null) {
                    val negListener = GenericClickListener(negativeId, 1)
                    builder.a(negativeText, negListener)
                }
                activity.showAlert(builder.create(), "TrackingAlert", false, true)
            }
        }

        /**
         * Returns 0 for null or unknown names, which callers test with id > 0.
         */
        @JvmStatic fun getDrawableId(name: String?): Int {
            if (name == null) return 0
            return appResources!!.getIdentifier(name.lowercase(Locale.getDefault()), "drawable", resourcePackage)
        }

        @JvmStatic fun getDrawableByName(name: String?): Drawable? {
            val id = getDrawableId(name)
            if (id > 0) return instance!!.getDrawable(id)
            return null
        }

        @JvmStatic fun getTintedDrawable(id: Int, color: Int): Drawable {
            val drawable = instance!!.getDrawable(id)!!
            drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
            return drawable
        }
        
        @JvmStatic fun getTintedDrawableByName(color: Int, name: String?): Drawable? {
            val id = getDrawableId(name)
            if (id > 0) {
                val drawable = instance!!.getDrawable(id)!!
                drawable.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
                return drawable
            }
            return null
        }

        /**
         * Returns the name itself when no string resource matches.
         */
        @JvmStatic fun getStringByName(name: String): String {
            val id = appResources!!.getIdentifier(name, "string", resourcePackage)
            if (id != 0) return appResources!!.getString(id)
            return name
        }

        /**
         * A null text hides the spinner. A show is ignored while one is up or the app is in the
         * background.
         */
        @JvmStatic fun showSpinner(text: String?) {
            val activity = currentActivity
            if (activity != null) {
                val fm = activity.supportFragmentManager
                if (text != null) {
                    if (spinnerFragment == null && isAppForeground) {
                        val tx = androidx.fragment.app.a_2(fm)
                        val fragment = MessageFragment()
                        fragment.arguments = Bundle()
                        fragment.message = text
                        spinnerFragment = fragment
                        tx.b = android.R.anim.fade_in
                        tx.c = android.R.anim.fade_out
                        tx.d = android.R.anim.fade_in
                        tx.e = android.R.anim.fade_out
                        tx.d(R.id.fragment_container, fragment, "spinner", 1)
                        tx.f(true)
                    }
                } else {
                    if (spinnerFragment != null) {
                        val tx = androidx.fragment.app.a_2(fm)
                        tx.h(spinnerFragment!!)
                        tx.f(true)
                        // Cleared so the next show creates a new fragment.
                        spinnerFragment = null
                    }
                }
            }
        }
    }
}
