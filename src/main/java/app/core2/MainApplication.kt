/*
 * Holds the process-wide state and helpers for the app, and follows both the process lifecycle
 * (onCreate, onStart, onStop, onPause) and every activity's lifecycle, tracking the current
 * MainActivity in its companion object. Moving to the foreground or background pauses or resumes
 * AppContext and sends an event synchronously through localBroadcaster, which must be set before
 * any broadcastEvent call. The companion also sends the auth and config requests through
 * NetworkCache, switches the app to CloudState, resets a session, and logs analytics. Its toasts,
 * alerts and spinners draw on currentActivity and do nothing while it is null. Apart from the
 * volatile hasNetwork, its mutable static fields carry no synchronization.
 */
package app.core2

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.core.content.pm.ShortcutInfoCompat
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
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.main.MainActivity
import auth.AuthManager
import auth.AuthTask
import callbacks.ResultCallback
import com.google.ar.core.ArCoreApk
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.welriria.apis.AccessDialogFragment
import com.welriria.apis.AlertClickListener
import com.welriria.apis.BackgroundTask
import com.welriria.apis.MessageFragment
import com.welriria.apis.OnboardingFragment
import androidx.appcompat.app.AlertDialog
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Call
import plist.Dictionary
import state.AppState

/**
 * Registered both as a lifecycle observer, through the callbacks that take a LifecycleOwner, and
 * as ActivityLifecycleCallbacks; it wraps a base Context rather than extending Application.
 */
class MainApplication(base: Context) : ContextWrapper(base), DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {

    override fun onStop(owner: LifecycleOwner) {
        // The flag is cleared before AppContext is paused with 2 and before .appToBackground is
        // sent, so receivers already see isAppForeground as false.
        isAppForeground = false
        AppContext.getInstance().pause(2)
        broadcastEvent(".appToBackground", -1, null)
    }

    override fun onStart(owner: LifecycleOwner) {
        isAppForeground = true
        AppContext.getInstance().resume()
        val prefs = AppPrefs.prefs
        // CloudState is restored only when no state is active yet and the cloudFirstRun key
        // exists, whatever its value; pref_useCloud is stored as a string, which is why it is read
        // through getStringInt.
        if (prefs.contains("cloudFirstRun") && currentState == null) {
            setUseCloud(AppPrefs.getStringInt("pref_useCloud"))
        }
        DeviceRegistry.getInstance().refresh()
        broadcastEvent(".appToForeground", -1, null)
    }

    override fun onPause(owner: LifecycleOwner) {
        isAppVisible = false
    }

    /**
     * Only MainActivity instances become currentActivity, and a later one replaces an earlier one;
     * onActivityDestroyed clears the field for any MainActivity, even one that is no longer the
     * current one.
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

    override fun onActivityPaused(activity: Activity) {
        resumedActivities.remove(activity)
    }

    override fun onActivityPostResumed(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // The contains check keeps each activity in the list only once if onActivityResumed
        // arrives twice without a pause in between.
        if (!resumedActivities.contains(activity)) {
            resumedActivities.add(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        // Runs only for the tracked MainActivity. A stored versionNumber that differs from the
        // running build's number takes the first branch, and the number is then saved, so the
        // branch runs once per version change.
        if (activity == currentActivity) {
            if (AppPrefs.getIntPref("versionNumber") != versionNumber) {
                if (!isCloudMode) {
                    // Onboarding is skipped in cloud mode, but the version below is still saved,
                    // so the page flow is not offered later for the same version; the argument
                    // says whether any version was stored before.
                    val fragment = OnboardingFragment.newPageFlow(AppPrefs.prefs.contains("versionNumber"))
                    if (fragment != null) {
                        currentActivity!!.addFragment(fragment, "obvc")
                        AppPrefs.putDate("pagesDate", fragment.pagesDate)
                    }
                }
                AppPrefs.putInt(versionNumber, "versionNumber")
                AppPrefs.remove("configurationValidDate_1")
            } else if ((storage!!.settings.get("addressCollectionDictionary") as Dictionary?) != null) {
                val emailDate = AppPrefs.getDate("emailCheckDate")
                if (!AppUtils.isSameDay(null, emailDate) && !AppPrefs.getBooleanPref("providedEmail")) {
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

    override fun onCreate(owner: LifecycleOwner) {
        // hasLaunched limits this setup to once per process. Cloud mode skips push registration
        // and the TicketManager update for resortCode 17, while the DeviceRegistry refresh runs in
        // both modes.
        if (!hasLaunched) {
            if (!isCloudMode) {
                val manager = PushwooshManager.getInstance()
                val callback = PushCallback(manager, 1)
                manager.pushwoosh.registerForPushNotificationsWithoutPermission(callback)
                if (resortCode == 17) {
                    TicketManager.update()
                }
            }
            DeviceRegistry.getInstance().refresh()
            hasLaunched = true
        }
    }

    companion object {
        @JvmField var density = 0f
        @JvmField var instance: MainApplication? = null
        @JvmField var storage: ResortSeasonState? = null
        @JvmField var currentState: AppState? = null
        /**
         * Volatile so that a write on one thread is seen by readers on other threads; it is the
         * only field here marked this way.
         */
        @Volatile @JvmField var hasNetwork = false
        @JvmField var appContext: Context? = null
        @JvmField var appResources: Resources? = null
        @JvmField var connectivityManager: ConnectivityManager? = null
        @JvmField var configDictionary: Dictionary? = null
        @JvmField var appName = ""
        @JvmField var versionName = ""
        @JvmField var userId = ""
        @JvmField var resourcePackage = ""
        @JvmField var versionNumber = 0
        @JvmField var storageDir: File? = null
        @JvmField var sessionCount = 0
        @JvmField var isAppVisible = true
        @JvmField var isAppForeground = false
        @JvmField var uploadPending = false
        @JvmField var isSignedIn = false
        @JvmField var installationId: String? = null
        @JvmField var hasLaunched = false
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms; refreshAuthToken uses it as the maximum age of a
         * stored token.
         */
        @JvmField val oneDayMillis = 86400000L
        /**
         * ColorDrawable(0) is fully transparent. One instance is shared by every caller, so
         * changing its color or alpha changes it everywhere it is used.
         */
        @JvmField val transparentColorDrawable: ColorDrawable = ColorDrawable(0)
        @JvmField var is3dEnabled = false
        /**
         * Posts work to the UI thread, such as the delayed ARCore recheck.
         */
        @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
        @JvmField var currentActivity: MainActivity? = null
        /**
         * The capacity of 3 is only an initial size. The list is filled by onActivityResumed and
         * emptied by onActivityPaused.
         */
        @JvmField val resumedActivities = ArrayList<Activity>(3)
        @JvmField val activityTracker = ActivityTracker()
        @JvmField var localBroadcaster: LocalBroadcastManager? = null
        @JvmField var isDebugMode = false
        @JvmField var isCloudMode = false
        @JvmField var isOffline = false
        @JvmField var isTrackingEnabled = false
        // Set by the start: the bundle holds the app's strava_client_id.
        @JvmField var isStravaOffered = false
        @JvmField var isAdsDisabled = false
        @JvmField var analytics: FirebaseAnalytics? = null
        @JvmField var firebaseAuth: FirebaseAuth? = null
        @JvmField var requiresRefresh = false
        /**
         * authenticate sends a new request only while this is null.
         */
        @JvmField var pendingRequest: Call? = null
        @JvmField var networkCache: NetworkCache? = null
        @JvmField var leaderboardUrl: String? = null
        @JvmField var pendingUrl = ""
        /**
         * 17 adds a TicketManager update at launch, and 10 and 18 keep 3D off in checkArCore.
         */
        @JvmField var resortCode = 1
        @JvmField var authManager: AuthManager? = null
        /**
         * The MessageFragment currently shown by showSpinner, or null when no spinner is up.
         */
        @JvmField var spinnerFragment: MessageFragment? = null
        /**
         * fetchResortConfig sends a request only while this is null.
         */
        @JvmField var configCall: Call? = null
        @JvmField var hasTrackView = false
        @JvmField var isTablet = false
        /**
         * The deep-link scheme, the string resource app_urlScheme.
         */
        @JvmField var urlScheme = ""
        /**
         * Set when the app runs without its servers: no config fetch, accounts or leaderboards.
         */
        @JvmField var localMode = false
        @JvmField var startupDone = false
        /**
         * A feature flag: the track popup on the map and the ob_speed onboarding page.
         */
        @JvmField var isCloudConfigured = false

        /**
         * A transient ARCore answer schedules another check after 200 ms. is3dEnabled is
         * true only when the result is supported and resortCode is neither 10 nor 18.
         */
        @JvmStatic
        fun checkArCore() {
            val availability = ArCoreApk.getInstance().checkAvailability(appContext)
            if (availability.isTransient) {
                val task = BackgroundTask(5)
                mainHandler.postDelayed(task, 200)
            }
            // A result that is still being checked counts as unsupported, so is3dEnabled is false
            // until the delayed check gets a final answer.
            if (availability.isSupported) {
                is3dEnabled = resortCode != 10 && resortCode != 18
            } else {
                is3dEnabled = false
            }
        }
        
        @JvmStatic
        fun setUseCloud(mode: Int) {
            if (!isCloudMode && (mode == 1 || isNetworkAvailable() && !AppPrefs.getBooleanPref("cloudFirstRun"))) {
                RetryScheduler.getInstance().schedule()
                return
            }
            
            val state = currentState
            // Any other active state is stopped before CloudState replaces it; a CloudState that
            // is already current is not stopped and is reused.
            if (state != null && state.javaClass != CloudState::class.java) {
                currentState!!.stop()
            }
            // CloudState is created on first use and reused on later calls.
            if (CloudState.instance == null) {
                CloudState.instance = CloudState()
            }
            val cloud = CloudState.instance!!
            
            // A failure to connect to Drive is only printed, and the switch to CloudState still
            // goes ahead.
            if (isCloudMode) {
                try {
                    DriveFileUtils.connect()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            
            // active is reset to false on every switch, whether the instance is new or reused.
            cloud.active = false
            currentState = CloudState.instance
            // Saved as a string because it is read back through getStringInt.
            AppPrefs.prefs.edit().putString("pref_useCloud", 0.toString()).apply()
            // Listeners are notified last, after currentState points at CloudState and the
            // preference has been written.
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
            localBroadcaster!!.sendBroadcastSync(intent)
        }

        @JvmStatic
        fun authenticate(token: String?, callback: ResultCallback?) {
            // Allows only one request at a time: while pendingRequest is set the call returns,
            // nothing is sent and the callback is not invoked. The request is always a POST. With
            // a token it carries RT-Signature and an empty body. Without a token in cloud mode it
            // carries RT-AccessKey and a JSON body. In any other case it has neither.
            if (pendingRequest == null) {
                val id = storage!!.getContactsId()
                val url = "https://api.skiapp.example/api/v1/auth?app_id=$id&auth_id=$userId"
                var postData = ""
                val builder = Request.Builder()
                builder.url(url)
                
                var headers: Headers? = null
                if (token != null) {
                    val headersBuilder = Headers.Builder()
                    headersBuilder.add("RT-Signature", token)
                    headers = headersBuilder.build()
                } else if (isCloudMode) {
                    // The access key is a second token seeded by two characters of the first, with those two swapped in
                    val authToken = AppUtils.buildToken(0, false)
                    val first = authToken[4]
                    val second = authToken[7]
                    // The seed is the product of the two character codes, so codes 65 and 66 give
                    // 4290. Reading index 7 needs a token at least eight characters long, or it
                    // throws.
                    val innerKey = AppUtils.buildToken(first.code * second.code, false)
                    innerKey.setCharAt(4, second)
                    innerKey.setCharAt(7, first)
                    val headersBuilder = Headers.Builder()
                    headersBuilder.add("RT-AccessKey", innerKey.toString())
                    headers = headersBuilder.build()
                    postData = "{\"token\":\"$authToken\"}"
                }
                builder.post(postData.toRequestBody("application/json;charset=UTF-8".toMediaType()))
                if (headers != null) {
                    builder.headers(headers)
                }
                val request = builder.build()
                // If fetch cannot start the request it returns null, so pendingRequest stays null
                // and a later call can try again.
                pendingRequest = NetworkCache.fetch(request, RequestCallback(callback, 0))
            }
        }

        @JvmStatic
        fun refreshAuthToken(force: Boolean, callback: ResultCallback?) {
            // Unless forced, a stored token whose date parses and is newer than 24 hours counts as
            // fresh, and the callback gets onResult(null, null) at once. Example: a token 23 hours
            // old is kept; one 25 hours old, or one with an unreadable date, starts a new task.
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
            // AuthTask is chained onto the manager's tokenTask, runs on its executor, and reports
            // back through AuthResultCallback.
            val task = manager.tokenTask.continueWithTask(manager.executor, AuthTask(manager, 0))
            task.addOnCompleteListener(AuthResultCallback(callback, 0))
        }

        @JvmStatic
        fun fetchResortConfig() {
            // FORCE_NETWORK bypasses the HTTP cache, so the answer always comes from the server.
            // Errors while building or sending are printed, and configCall then stays null.
            if (configCall == null) {
                val id = storage!!.getContactsId()
                val url = "https://functions.skiapp.example/getResortConfig?resortId=$id"
                val callback = com.welriria.apis.RequestCallback(1)
                try {
                    val builder = Request.Builder()
                    builder.url(url)
                    builder.cacheControl(CacheControl.FORCE_NETWORK)
                    val request = builder.build()
                    configCall = NetworkCache.fetchCall(0, request, callback)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        @JvmStatic fun resetSession() {
            // The season config is reloaded and the caches are cleared first. .switchSeason is
            // sent only after the cache entries have been replaced, so a receiver that loads data
            // starts from empty entries.
            storage!!.loadSeasonConfig()
            AppPrefs.removeStaleKeys()
            AppUtils.clearCaches()
            val cache = networkCache!!
            // Cancel every queued and running call
            NetworkCache.client.dispatcher.cancelAll()
            
            // FTP loads keep an ExecutorService under connection, while HTTP loads keep a Call
            // that cancelAll already covers, so only executors are shut down here.
            for (entry in cache.entries) {
                val conn = entry["connection"]
                if (conn is ExecutorService) {
                    conn.shutdownNow()
                }
            }
            // A new list drops every entry with its cached data, so each later load fetches again.
            cache.entries = ArrayList()
            
            try {
                // cache!! throws when the client has no disk cache; that error is only printed,
                // the same as a failed eviction.
                NetworkCache.client.cache!!.evictAll()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            broadcastEvent(".switchSeason", -1, null)
            AppContext.getInstance().applyMode(31)
            DriveFileUtils.instance.reset()
        }

        @JvmStatic fun addShortcuts(vararg infoShorts: ShortcutInfoCompat) {
            val shorts = ArrayList<ShortcutInfoCompat>(Arrays.asList(*infoShorts))
            val context = appContext!!
            val info = ShortcutInfoCompat.Builder(context, "id1")
            info.setShortLabel("Check for Update")
            info.setIcon(IconCompat.createWithResource(context, R.drawable.ic_update))
            info.setIntents(arrayOf(Intent("android.intent.action.VIEW", Uri.parse(getStringByName("app_urlScheme") + "://shortcut/update"))))
            
            // build() throws on an empty label or no intent.
            shorts.add(info.build())
            Executors.newSingleThreadExecutor().execute(ShortcutPublisher(shorts, 9))
        }
        
        @JvmStatic fun showToast(gravity: Int, message: String?) {
            val activity = currentActivity
            if (activity != null) {
                // The message is wrapped in HTML for bold, red, larger text, and a null message
                // shows the word null. A gravity of 0 or less keeps the toast's default position.
                val htmlMessage = Html.fromHtml("<font color='#ff0000' size='+2'><b>$message</b></font>", 0)
                val toast = Toast.makeText(activity, htmlMessage, Toast.LENGTH_SHORT)
                if (gravity > 0) toast.setGravity(gravity, 0, 0)
                toast.show()
            }
        }

        @JvmStatic fun showWarning(title: String, message: String?) {
            val activity = currentActivity
            if (activity != null) {
                val builder = AlertDialog.Builder(activity, R.style.AppAlertDialog)
                builder.setTitle(title)
                builder.setIcon(R.drawable.ic_info)
                builder.setNegativeButton("OK", AlertClickListener(22))
                if (message != null) {
                    builder.setMessage(message)
                }
                activity.showAlert(builder.create(), "WarnAlert", false, false)
            }
        }

        /**
         * The exception's message becomes the title, and the cause's message becomes the body when
         * there is a cause.
         */
        @JvmStatic fun showError(exception: Exception) {
            val activity = currentActivity
            if (activity != null) {
                val builder = AlertDialog.Builder(activity, R.style.AppAlertDialog)
                builder.setTitle(exception.message)
                builder.setIcon(R.drawable.ic_info)
                builder.setNegativeButton("OK", AlertClickListener(21))
                if (exception.cause != null) {
                    builder.setMessage(exception.cause!!.message)
                }
                activity.showAlert(builder.create(), "ErrorAlert", false, false)
            }
        }

        @JvmStatic fun showNoInternetAlert(title: String) {
            val activity = currentActivity
            // Runs only on the main thread; a call from any other thread does nothing. Unlike the
            // other alerts, it passes true for both showAlert flags.
            if (activity != null && Looper.getMainLooper().isCurrentThread) {
                val builder = AlertDialog.Builder(activity, R.style.AppAlertDialog)
                builder.setTitle(title)
                builder.setIcon(R.drawable.ic_info)
                builder.setMessage("There is no internet connection")
                builder.setNegativeButton("OK", AlertClickListener(23))
                activity.showAlert(builder.create(), "ReachableAlert", true, true)
            }
        }

        @JvmStatic fun logGpsEvent(eventType: String) {
            val bundle = Bundle(1)
            bundle.putString("app_gps_event_type", eventType)
            logEvent(bundle, "app_gps_event")
        }

        @JvmStatic fun logEvent(bundle: Bundle?, eventName: String) {
            // Nothing is logged in cloud mode; in any other mode, analytics must already be set.
            if (!isCloudMode) {
                analytics!!.logEvent(eventName, bundle)
            }
        }

        @JvmStatic fun logScreenView(screenClass: String, screenName: String) {
            // screen_view with screen_class and screen_name are Firebase Analytics' own
            // screen-tracking event and parameters.
            val bundle = Bundle(2)
            bundle.putString("screen_class", screenClass)
            bundle.putString("screen_name", screenName)
            logEvent(bundle, "screen_view")
        }

        @JvmStatic fun isNetworkAvailable(): Boolean {
            // True when the system reports any active network, without checking that the network
            // actually reaches the internet.
            return connectivityManager!!.activeNetwork != null
        }

        @JvmStatic fun loadConfiguration(json: String) {
            // A top-level value that is not a Dictionary makes the cast throw, and like a parse
            // error this is only printed, leaving the old configuration in place. A null result
            // changes nothing.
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
                val builder = AlertDialog.Builder(activity, R.style.AppAlertDialog)
                builder.setIcon(R.mipmap.ic_launcher)
                builder.setTitle(title).setMessage(message)
                // Each button reports through GenericClickListener with its id, using 0 for the
                // positive button and 1 for the negative one; the negative button is added only
                // when negativeText is given.
                val posListener = GenericClickListener(positiveId, 0)
                builder.setPositiveButton(positiveText, posListener)
                if (negativeText != null) {
                    val negListener = GenericClickListener(negativeId, 1)
                    builder.setNegativeButton(negativeText, negListener)
                }
                activity.showAlert(builder.create(), "TrackingAlert", false, true)
            }
        }

        @JvmStatic fun getDrawableId(name: String?): Int {
            // The name is lowercased in the default locale and looked up in resourcePackage. A
            // null or unknown name returns 0, which the callers below treat as absent.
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
            // SRC_ATOP paints the color only where the drawable is opaque, keeping its shape and
            // alpha. The id must exist, or getDrawable throws.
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

        @JvmStatic fun getStringByName(name: String): String {
            // An unknown name is returned unchanged, so a missing string resource shows its key.
            val id = appResources!!.getIdentifier(name, "string", resourcePackage)
            if (id != 0) return appResources!!.getString(id)
            return name
        }

        @JvmStatic fun showSpinner(text: String?) {
            val activity = currentActivity
            if (activity != null) {
                val fm = activity.supportFragmentManager
                // A non-null text shows the spinner and null removes it. A spinner is added only
                // while none is up and the app is in the foreground, so a second call keeps the
                // first message. commitAllowingStateLoss lets both transactions run even after the
                // activity has saved its state.
                if (text != null) {
                    if (spinnerFragment == null && isAppForeground) {
                        val tx = fm.beginTransaction()
                        val fragment = MessageFragment()
                        fragment.arguments = Bundle()
                        fragment.message = text
                        spinnerFragment = fragment
                        tx.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out)
                        tx.add(R.id.fragment_container, fragment, "spinner")
                        tx.commitAllowingStateLoss()
                    }
                } else {
                    if (spinnerFragment != null) {
                        val tx = fm.beginTransaction()
                        tx.remove(spinnerFragment!!)
                        tx.commitAllowingStateLoss()
                        spinnerFragment = null
                    }
                }
            }
        }
    }
}
