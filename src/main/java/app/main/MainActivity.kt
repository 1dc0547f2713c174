/*
 * Acts as the abstract base activity that hosts the app's screens in one fragment container and
 * ties them to dialogs, permission requests, links, notifications and location fixes. onCreate
 * creates the fragment manager, handler, bar-hiding task and status receiver that the other
 * methods dereference, so it must run first. Each onResume may show a forced update or
 * closed-season page, then replays pending notifications and handles the launch intent once, as a
 * notification action or a deep link. Alerts go through showAlert as tagged dialog fragments, and
 * locationMode decides what onLocationChanged does with a fix.
 */
package app.main

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import app.receiver.AppBroadcastReceiver

import androidx.core.app.ActivityCompat

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PointF
import android.location.Location
import android.location.LocationListener
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.text.Html
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.core.view.WindowInsetsCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateManagerFactory

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welriria.apis.AcknowledgementsController
import com.welriria.apis.AlertClickListener
import com.welriria.apis.DeleteClickListener
import com.welriria.apis.OnboardingFragment
import com.welriria.apis.SettingsFragment
import com.welriria.apis.WebViewController


import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date



import app.core.CodedListener
import app.core.TaskDispatcher

import app.analytics.SwitchTask

import geo.GeoPoint

import plist.Dictionary
import plist.DictionaryList
import plist.ConfigNumber

import ui.TouchListener

import app.core2.AccountManager
import app.core2.AppPrefs
import app.core2.MainApplication
import app.core2.AppUtils
import app.core2.AppContext
import app.core2.CloudSync
import app.core2.CloudSyncListener
import app.core2.DeviceConfig
import app.core2.ContactActions
import app.core2.LeaderManager
import app.core2.LocationGeofenceManager
import app.core2.StravaUploader
import app.core2.TicketManager
import app.services.TrackingTask

/**
 * Stays abstract because onCreate registers it as a back stack listener while onBackStackChanged
 * is not implemented here, so each concrete subclass supplies that callback. As a LocationListener
 * it only consumes fixes in onLocationChanged; nothing in this class requests them or sets
 * locationMode.
 */
abstract class MainActivity : AppCompatActivity(), FragmentManager.OnBackStackChangedListener, LocationListener {
    /**
     * Assigned in onCreate from supportFragmentManager. Nearly every helper dereferences it with
     * !!, so calling them before onCreate throws a NullPointerException.
     */
    @JvmField
    var fragmentManager: FragmentManager? = null
    /**
     * Read with !! by setSystemBarsVisible, toggleBars and showBarsTemporarily, and toggleBars
     * takes its isShowing state as the current bar state. Nothing in this class assigns it, so it
     * must be set before those run.
     */
    @JvmField
    var appBar: ActionBar? = null
    /**
     * May stay null; setBottomNavVisible checks for that before changing visibility.
     */
    @JvmField
    var bottomNavigation: BottomNavigationView? = null
    @JvmField
    var primaryFragment: Fragment? = null
    @JvmField
    var secondaryFragment: Fragment? = null
    /**
     * Main-looper handler created in onCreate. In this class it only schedules and cancels
     * hideBarsTask, so the bar timer runs on the UI thread.
     */
    @JvmField
    var handler: Handler? = null
    /**
     * Matches the system notification block-state broadcast plus the settings-changed and the
     * pause, stop and resume tracking actions; built in onCreate.
     */
    var statusFilter: IntentFilter? = null
    /**
     * One receiver instance is registered with both the system and the app's local broadcaster,
     * and onDestroy must unregister it from both.
     */
    var statusReceiver: AppBroadcastReceiver? = null
    /**
     * Pages matched by indexOfPage and findPage through their baseExplainText value. Both
     * dereference it with !!, so it must be set before they are called.
     */
    @JvmField
    var pageList: DictionaryList? = null
    /**
     * When true, showBarsTemporarily keeps the bottom navigation hidden while it reveals the app
     * bar.
     */
    @JvmField
    var subPageShown: Boolean = false
    /**
     * Hash of the last intent onResume acted on. Intent does not override hashCode, so this is an
     * identity hash: resuming again with the same Intent object returns early, while a new intent
     * delivered through onNewIntent is handled once. Starts at 0.
     */
    var lastIntentHash: Int = 0
    /**
     * Chooses what onLocationChanged does with a fix: 5 may show the tracking prompt, 1 or 4 show
     * the coordinates popup, 2 sends them by SMS and 3 by email.
     */
    @JvmField
    var locationMode: Int = 0
    /**
     * The coordinates popup built in onLocationChanged. It is shown at once only when the app is
     * in the foreground; otherwise onResume shows it on the next resume because it exists but is
     * not showing.
     */
    @JvmField
    var locationPopup: PopupWindow? = null
    /**
     * Set once a forced update, OS-update or closed-season page has been added. Nothing here
     * clears it, so for the life of this activity every later onResume outside local mode skips
     * the checks and returns early.
     */
    @JvmField
    var updateShown: Boolean = false
    /**
     * Last dialog built by showTrackingPrompt. It is shown through showAlert under the
     * TrackingAlert tag, which dismissAlert uses to remove it.
     */
    @JvmField
    var trackingAlert: AlertDialog? = null
    @JvmField
    var toolbar: Toolbar? = null
    /**
     * Colour that tintMenuIcons applies with SRC_ATOP blending.
     */
    @JvmField
    var tintColor: Int = 0
    /**
     * Created in onCreate. toggleBars and showBarsTemporarily remove any pending post of it first,
     * so at most one delayed run is queued; showBarsTemporarily posts it again 5000 ms later.
     */
    @JvmField
    var hideBarsTask: SwitchTask? = null


    /**
     * If the state is saved the alert is dropped silently. With remove set, an alert already shown
     * under the same tag is dismissed first so only one stays up.
     */
    fun showAlert(dialog: AlertDialog?, tag: String?, cancel: Boolean, remove: Boolean) {
        // isStateSaved is true after onSaveInstanceState, when committing the show transaction
        // would throw IllegalStateException.
        if (fragmentManager!!.isStateSaved) return
        if (remove) {
            // The lookup is cast to AlertDialogFragment, so a tag used here must never be given to
            // a fragment of another type. dismissAllowingStateLoss removes the old one without the
            // state-saved check.
            val existing = fragmentManager!!.findFragmentByTag(tag) as AlertDialogFragment?
            if (existing != null) existing.dismissAllowingStateLoss()
        }
        // The prebuilt AlertDialog is handed to the fragment, which show then adds to the fragment
        // manager under tag.
        val frag = AlertDialogFragment(0)
        frag.alertDialog = dialog
        // With cancel false, Back and outside taps do not close the dialog; only its buttons do.
        frag.isCancelable = cancel
        try {
            frag.show(fragmentManager!!, tag)
        } catch (e: Exception) {
            Log.e("Alert Failure", "")
        }
    }

    /**
     * Asks whether to start tracking, naming the resort from storage, with wording that follows
     * loggingDownhill. The dialog is not cancelable and replaces any tracking prompt already up,
     * so repeated calls from onResume or onLocationChanged leave just one.
     */
    fun showTrackingPrompt() {
        val builder = AlertDialog.Builder(this, R.style.AppAlertDialog)
        builder.setIcon(R.drawable.ic_info)
        // AlertDialog.Builder setters return the same builder, so titled and builder are one
        // object; the setIcon call on titled replaces the ic_info icon set just above with the
        // launcher icon.
        val titled = builder.setTitle("You seem to be at " + MainApplication.storage!!.getDisplayName())
        val message =
            if (MainApplication.storage!!.loggingDownhill) "Would you like to track your activity?" else "Would you like to track your runs?"
        titled.setMessage(message)
        titled.setIcon(R.mipmap.ic_launcher)
        // Both buttons use TrackingClickListener and differ only in the code passed, 0 for Start
        // Tracking and 1 for Not Now.
        titled.setPositiveButton("Start Tracking", TrackingClickListener(
            this,
            0
        ))
        titled.setNegativeButton("Not Now", TrackingClickListener(
            this,
            1
        ))
        trackingAlert = builder.create()
        showAlert(trackingAlert, "TrackingAlert", false, true)
    }

    /**
     * true shows the status and navigation bars together with appBar; false hides both. appBar
     * must already be set whenever a controller is returned.
     */
    fun setSystemBarsVisible(show: Boolean) {
        val decorView = window.decorView
        val controller = WindowCompat.getInsetsController(window, decorView)
        // Nothing happens, appBar included, when no controller is available for the decor view.
        if (controller != null) {
            if (show) {
                controller.show(WindowInsetsCompat.Type.systemBars())
                // The appBar state flips together with the bars because toggleBars reads it back
                // through isShowing. Showing and hiding must stay paired with show and hide.
                appBar!!.show()
                return
            }
            controller.hide(WindowInsetsCompat.Type.systemBars())
            appBar!!.hide()
        }
    }

    fun setBottomNavVisible(visible: Boolean) {
        // A hidden bar gives up its space.
        if (bottomNavigation != null) bottomNavigation!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A null result sends ex straight to MainApplication.showError. Otherwise a sign-in dialog
     * uses ex.message as title and the message of ex.cause as body, so ex must carry a cause on
     * that path. The positive button reads Sign In when AccountManager has a saved account and
     * Sign Up when it has none.
     */
    fun signInError(result: Any?, ex: Exception) {
        if (result == null) {
            MainApplication.showError(ex)
            return
        }
        val builder = AlertDialog.Builder(this, R.style.AppAlertDialog)
        builder.setIcon(R.mipmap.ic_launcher)
        val titled = builder.setTitle(ex.message)
        titled.setMessage(ex.cause!!.message)
        builder.setPositiveButton(if (AccountManager.getInstance().savedAccount() != null) "Sign In" else "Sign Up", TrackingClickListener(
            this,
            2
        ))
        // Later only dismisses; the dialog is not cancelable and replaces an earlier Signin Alert.
        builder.setNegativeButton("Later", DismissClickListener(0))
        showAlert(builder.create(), "Signin Alert", false, true)
    }

    fun applyOrientation(newFragment: Fragment) {
        // Phones lock to SCREEN_ORIENTATION_NOSENSOR unless the fragment sets "rotatable".
        // Tablets and rotatable fragments use "orientation", defaulting to SENSOR. Fragment
        // arguments must be non-null.
        if (!MainApplication.isTablet && !newFragment.arguments!!.getBoolean(
                "rotatable",
                false
            )
        ) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        } else {
            requestedOrientation = newFragment.arguments!!.getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR)
        }
    }

    /**
     * commitNowAllowingStateLoss runs the add at once and works even after state is saved, but the
     * fragment gets no back stack entry, since a commitNow transaction cannot use addToBackStack.
     * Onboarding and update pages are added this way under the tag obvc.
     */
    fun addFragment(dialog: DialogFragment, tag: String?) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.add(dialog, tag)
        transaction.commitNowAllowingStateLoss()
    }

    /**
     * Adds rather than replaces: the previous fragment stays in the container beneath the new one,
     * and Back pops the entry named after the new fragment's class. commit is asynchronous and
     * throws if called after the activity saved its state.
     */
    fun replaceFragment(newFragment: Fragment) {
        val transaction = fragmentManager!!.beginTransaction()
        // The four animations cover enter, exit, pop enter and pop exit, so pages slide in from
        // the left and out to the right both when pushed and when popped.
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        transaction.addToBackStack(newFragment.javaClass.getSimpleName())
        transaction.add(R.id.view_controller_fragment, newFragment, null)
        transaction.commit()
    }

    /**
     * The fragment must already have an arguments bundle; the title goes under pageTitle, the same
     * key fragmentForPage fills from fragmentTitle.
     */
    fun showFragmentWithTitle(newFragment: Fragment, titleString: String) {
        newFragment.arguments!!.putString("pageTitle", titleString)
        replaceFragment(newFragment)
    }

    fun showPopup(view: View, yOffset: Int) {
        // yOffset moves the popup from the center.
        val popup = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // A focusable popup takes key input, so Back reaches and dismisses it.
        popup.isFocusable = true
        popup.elevation = 5.0f
        popup.showAtLocation(findViewById<View>(R.id.view_controller_fragment), Gravity.CENTER, 0, yOffset)
        // The root view is dimmed with the fade drawable as its foreground while the popup is up;
        // the dismiss listener is attached after showing.
        findViewById<View>(R.id.root)!!.foreground = MainApplication.appResources!!.getDrawable(R.drawable.fade)
        popup.setOnDismissListener(PopupDismissListener(this, 1))
    }

    /**
     * Flips the app bar from its isShowing state and tells the fragment in the container when it
     * is a TouchListener. Example: bar visible gives hide plus showBars(false); bar hidden gives
     * show plus showBars(true). The pending hideBarsTask is cancelled first and not reposted, so a
     * bar shown here stays until the next toggle or timer. System bars and bottom navigation are
     * left alone.
     */
    fun toggleBars() {
        handler!!.removeCallbacks(this.hideBarsTask!!)
        val barsShowing = appBar!!.isShowing
        val current = fragmentManager!!.findFragmentById(R.id.view_controller_fragment)
        if (barsShowing) {
            appBar!!.hide()
            if (current is TouchListener) {
                current.showBars(false)
                return
            }
        } else {
            appBar!!.show()
            if (current is TouchListener) current.showBars(true)
        }
    }

    /**
     * Returns null while the window lacks focus, for example while a dialog holds it. Otherwise it
     * scans fragments from the most recently added back to the first and returns the first visible
     * one, so a fragment added last wins over the page beneath it.
     */
    fun visibleFragment(): Fragment? {
        if (hasWindowFocus()) {
            val fragments = fragmentManager!!.fragments
            var index = fragments.size
            while (--index >= 0) {
                val fragment = fragments[index]
                if (fragment.isVisible) return fragment
            }
        }
        return null
    }

    /**
     * Shows the app bar at once and the bottom navigation unless a sub-page is shown. Only when
     * the container holds a TouchListener is hideBarsTask posted again for 5000 ms; with any other
     * fragment the bars stay shown with no timer.
     */
    fun showBarsTemporarily() {
        val handler = this.handler!!
        val task = this.hideBarsTask!!
        handler.removeCallbacks(task)
        appBar!!.show()
        setBottomNavVisible(!this.subPageShown)
        val newFragment = fragmentManager!!.findFragmentById(R.id.view_controller_fragment)
        if (newFragment is TouchListener) {
            newFragment.showBars(true)
            handler.postDelayed(task, 5000L)
        }
    }

    /**
     * show(ft, tag) commits the given transaction, so the unnamed back stack entry makes Back pop
     * the dialog like a page.
     */
    fun showDialogFragment(dialogFragment: DialogFragment, tag: String?) {
        val ft: FragmentTransaction = fragmentManager!!.beginTransaction()
        ft.addToBackStack(null)
        dialogFragment.show(ft, tag)
    }

    /**
     * Returns the position of the first page whose baseExplainText equals the one in dictionary,
     * or -1 when none does. Comparison uses equals, so two nulls match: a dictionary without the
     * key finds the first page that lacks it too. A value there that is not a ConfigNumber makes
     * the cast throw.
     */
    fun indexOfPage(dictionary: Dictionary): Int {
        val baseText = dictionary.get("baseExplainText") as ConfigNumber?
        val count = this.pageList!!.items.size
        for (i in 0..<count) {
            if (pageList!!.getDictionary(i).get("baseExplainText") == baseText) return i
        }
        return -1
    }

    /**
     * Same match rule as indexOfPage, but returns the page object, or null when pageList holds no
     * match.
     */
    fun findPage(dictionary: Dictionary): Dictionary? {
        val baseText = dictionary.get("baseExplainText") as ConfigNumber?
        for (page in pageList!!.items) {
            if (page.get("baseExplainText") == baseText) return page
        }
        return null
    }

    /**
     * Builds the fragment for a page dictionary from the class named in controllerName, or returns
     * null when openLink handled the page or the class is not a Fragment.
     */
    fun fragmentForPage(page: Dictionary): Fragment? {
        val controllerName = page.getString("controllerName")
        val isWebView = controllerName == "WebViewController"
        var fragment: Fragment? = null
        // Pages for other controllers skip openLink. A WebViewController page with handoff or
        // openInApp set opens outside the app and yields null; one without them, and without the
        // dynamic, text-message or package cases, makes openLink return false and gets a fragment.
        if (!isWebView || !openLink(page)) {
            val className = "com.welriria.apis." + controllerName
            try {
                val fragmentClass = Fragment::class.java
                val controllerClass = Class.forName(className)
                // The class is resolved under a fixed package prefix and must be a Fragment
                // subclass with a static newInstance(Dictionary); a class that is not a Fragment
                // falls through to the null return.
                if (fragmentClass.isAssignableFrom(controllerClass)) {
                    // Controllers are created through their static newInstance(Dictionary) factory
                    fragment = controllerClass.getMethod("newInstance", Dictionary::class.java)
                        .invoke(null, page) as Fragment
                    fragment.arguments!!.putString("pageTitle", page.getString("fragmentTitle"))
                    return fragment
                }
            } catch (e: Exception) {
                e.printStackTrace()
                MainApplication.showToast(0, "Class not Found: " + className)
                return fragment
            }
        }
        return null
    }

    /**
     * The position of permission in PERMISSIONS serves as the request code, which
     * onRequestPermissionsResult does not read. CAMERA is listed in PERMISSIONS but has no branch
     * below, so for it only the Settings case does anything.
     */
    fun requestPermissionFromUser(permission: String) {
        val index = Arrays.asList(*PERMISSIONS).indexOf(permission)

        // When shouldShowRequestPermissionRationale is false for a permission asked before, the
        // system request is skipped and the app's details screen in Settings opens instead.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                permission
            ) && AppPrefs.prefs.contains(permission)
        ) {
            val appSettings = Intent()
            appSettings.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            appSettings.setData(Uri.fromParts("package", this.packageName, null))
            this.startActivity(appSettings)
        } else if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
            // Coarse location is asked alongside fine, which Android 12 and later require before
            // offering precise location.
            ActivityCompat.requestPermissions(
                this, arrayOf<String>(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), index
            )
        } else if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.ACCESS_BACKGROUND_LOCATION), index
            )
        } else if (permission == Manifest.permission.READ_CONTACTS) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.READ_CONTACTS), index
            )
        } else if (permission == Manifest.permission.POST_NOTIFICATIONS) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.POST_NOTIFICATIONS), index
            )
        }
    }

    /**
     * Returns true only when permission is already granted. Every other path shows explanation UI
     * and returns false; a grant, if any, arrives later in onRequestPermissionsResult. Example:
     * READ_CONTACTS denied for good earlier has its key in AppPrefs and no rationale, so the
     * Settings alert titled Contacts Unavailable appears.
     */
    fun requestPermission(permission: String): Boolean {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) return true

        // Only the presence of the key counts as asked before; onRequestPermissionsResult writes
        // false under the permission's name on each denial.
        val askedOnce = AppPrefs.prefs.contains(permission)
        if (askedOnce && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
            && permission != Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) {
            // Notifications denied for good get the repeat-call onboarding page instead of the
            // Settings alert.
            if (permission == Manifest.permission.POST_NOTIFICATIONS) {
                val dict = AppUtils.loadPlist(null, "Permission_NotificationsRepeatCall") as Dictionary
                val fragment = OnboardingFragment()
                val bundle = Bundle()
                bundle.putBoolean("rotatable", false)
                bundle.putString("pageSet", dict.toXml())

                fragment.setArguments(bundle)
                addFragment(fragment, "obvc")
                return false
            }
            // Indexes the denied arrays, so permission must appear in PERMISSIONS, since -1 would
            // make the array access throw.
            val infoIndex = Arrays.asList(*PERMISSIONS).indexOf(permission)
            val builder = AlertDialog.Builder(this, R.style.AppAlertDialog)
            builder.setIcon(R.drawable.ic_info)
            val titled = builder.setTitle(PERMISSION_DENIED_TITLES[infoIndex])
            // The message reads as the resort name followed by is not authorized to and the
            // matching phrase, e.g. for fine location it ends with see your precise location and
            // the Settings advice.
            titled.setMessage(
                MainApplication.storage!!.getDisplayName() + " is not authorized to " + PERMISSION_DENIED_MESSAGES[infoIndex] + ". Please go to your device settings to grant permission.")
            titled.setIcon(R.mipmap.ic_launcher)
            // Settings… passes code 1 to PermissionClickListener, while the Continue… path below
            // passes 0.
            titled.setPositiveButton("Settings…", PermissionClickListener(this, permission, 1))
            titled.setNegativeButton("Cancel", AlertClickListener(16))
            // remove is false, so a PermissionAlert already showing is not dismissed first.
            showAlert(builder.create(), "PermissionAlert", false, false)
            return false
        }
        // Background location never gets the Settings alert above; it always gets an onboarding
        // page, Permission_LocAlways when fine location is already granted and Permission_LocInUse
        // when it is not.
        if (permission == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
            val dict = AppUtils.loadPlist(
                null,
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) "Permission_LocAlways" else "Permission_LocInUse"
            ) as Dictionary
            val fragment = OnboardingFragment()
            val bundle = Bundle()
            bundle.putBoolean("rotatable", false)
            // pageSet carries the loaded plist as XML for the onboarding fragment.
            bundle.putString("pageSet", dict.toXml())

            fragment.setArguments(bundle)
            addFragment(fragment, "obvc")
            return false
        }
        // A first notifications request shows the first-call onboarding page.
        if (permission == Manifest.permission.POST_NOTIFICATIONS) {
            val dict = AppUtils.loadPlist(null, "Permission_NotificationsFirstCall") as Dictionary
            val fragment = OnboardingFragment()
            val bundle = Bundle()
            bundle.putBoolean("rotatable", false)
            bundle.putString("pageSet", dict.toXml())

            fragment.setArguments(bundle)
            addFragment(fragment, "obvc")
            return false
        }
        // Remaining first requests, fine location, contacts and camera, get an explanation alert
        // built from the PERMISSION_TITLES and PERMISSION_EXPLANATIONS entries at the permission's
        // index.
        val infoIndex = Arrays.asList(*PERMISSIONS).indexOf(permission)
        val builder = AlertDialog.Builder(this, R.style.AppAlertDialog)
        builder.setIcon(R.drawable.ic_info)
        val titled = builder.setTitle(PERMISSION_TITLES[infoIndex])
        titled.setMessage(PERMISSION_EXPLANATIONS[infoIndex])
        titled.setIcon(R.mipmap.ic_launcher)
        titled.setPositiveButton(
            "Continue…",
            PermissionClickListener(this, permission, 0)
        )
        titled.setNegativeButton("Not Now", AlertClickListener(15))
        showAlert(builder.create(), "PermissionAlert", false, false)
        return false
    }

    /**
     * Tints every item icon except those whose id is in except, using tintColor with SRC_ATOP so
     * the colour replaces the icon's own while its shape is kept. Items without an icon are
     * skipped. Example: tintMenuIcons(menu, R.id.menuEmergency) leaves only that icon in its own
     * colours.
     */
    fun tintMenuIcons(menu: Menu, vararg except: Int) {
        for (i in 0..<menu.size()) {
            val menuItem = menu.getItem(i)
            var icon = menuItem.icon
            if (icon != null) {
                val menuId = menuItem.itemId
                var found = false
                var j = 0
                // Linear scan of except that stops on the first id match.
                while (!found && j < except.size) found = except[j++] == menuId
                if (!found) icon!!.setColorFilter(
                    BlendModeColorFilter(
                        tintColor,
                        BlendMode.SRC_ATOP
                    )
                )
            }
        }
    }

    /**
     * Returns true when the link was acted on and false only when no case matched, which lets
     * fragmentForPage build a page instead. A link with handoff or openInApp opens in a Custom Tab
     * or the browser; otherwise dynamic, text-message and package links are tried in that order.
     */
    fun openLink(link: Dictionary): Boolean {
        val url = link.getString("url")

        if (link.getString("handoff") == null && link.getString("openInApp") == null) {
            if (url.startsWith("dynamic://")) {
                val pathComponents = url.substring("dynamic://".length)
                if ("maps" == pathComponents) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setData(
                            Uri.parse(
                                "https://www.google.com/maps/dir/?api=1&destination="
                            + MainApplication.storage!!.settings.getString("directionsBase") + "&travelmode=driving")
                        )
                        startActivity(intent)
                    } catch (e: Exception) {
                        MainApplication.showToast(0, "Unable to Open URL")
                    }
                    return true
                }
                return true
            } else if (link.getBoolean("textMessage")) {
                // The sms value is passed to AppUtils.smsIntent as it is stored.
                startActivity(AppUtils.smsIntent(link.get("sms")))
                return true
            } else if (link.getString("package") != null) {
                // The launch intent is null when the package is not installed or has no launcher
                // activity, which leads to the Missing App dialog.
                val launch = packageManager.getLaunchIntentForPackage(link.getString("package"))

                if (launch != null) {
                    // Only the presence of thirdPartyWarning matters; the Open button receives the
                    // launch intent through DeleteClickListener with code 3.
                    if (link.get("thirdPartyWarning") != null) {
                        val builder = AlertDialog.Builder(this, R.style.AppAlertDialog)
                        val titled = builder.setTitle("Third Party App")
                        titled.setIcon(R.drawable.ic_info)
                        titled.setMessage(
                            "You will be taken to “" + link.getString("appName") + ",” a separate app from a different provider.")
                        titled.setPositiveButton(
                            "Open",
                            DeleteClickListener(this, launch, 3)
                        )
                        titled.setNegativeButton("Cancel", AlertClickListener(17))
                        showAlert(builder.create(), "ThirdPartyAlert", false, true)
                    } else startActivity(launch)
                } else {
                    val builder = AlertDialog.Builder(this, R.style.AppAlertDialog)
                    val titled = builder.setTitle("Missing App")
                    titled.setIcon(R.drawable.ic_info)
                    titled.setMessage(
                        "To use this feature you must install the “" + link.getString("appName") + "” app.")
                    // Install hands the whole link dictionary to DictionaryClickListener with code
                    // 1.
                    titled.setPositiveButton("Install", DictionaryClickListener(
                        this,
                        link,
                        1
                    ))
                    titled.setNegativeButton("Cancel", AlertClickListener(18))
                    showAlert(builder.create(), "MissingAppAlert", false, true)
                }
                return true
            } else return false
        } else try {
            // The link opens in a Custom Tab when a Custom Tabs provider is installed, and falls back
            // to a plain ACTION_VIEW intent otherwise. Both paths report true, even when opening fails.
            if (CustomTabsClient.getPackageName(this, null) != null) {
                val customTabsIntent = CustomTabsIntent.Builder()
                val colorScheme = CustomTabColorSchemeParams.Builder()
                // OR with -0x1000000, which is 0xFF000000, forces full alpha, so a colour such as
                // 0x00336699 becomes the opaque 0xFF336699.
                colorScheme.setToolbarColor(MainApplication.appResources!!.getColor(R.color.custom_tab_toolbar) or -0x1000000)
                colorScheme.setSecondaryToolbarColor(MainApplication.appResources!!.getColor(R.color.custom_tab_secondary_toolbar))
                customTabsIntent.setDefaultColorSchemeParams(colorScheme.build())
                // Sharing is turned off in the tab's menu, and instant apps may handle the URL.
                customTabsIntent.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                customTabsIntent.setInstantAppsEnabled(true)

                val customBuild = customTabsIntent.build()
                val uri = Uri.parse(url)
                val launchIntent = customBuild.intent
                launchIntent.setData(uri)
                ContextCompat.startActivity(this, launchIntent, customBuild.startAnimationBundle)
                return true
            }
            // Without a Custom Tabs provider a plain view intent goes to whatever app handles the
            // URL; any failure in either path shows a toast.
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to Open URL", Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Asks Play Core for update info asynchronously; UpdateCheckListener receives the result
     * together with reportOnly, and CodedListener with code 12 receives any failure.
     */
    fun checkForUpdate(reportOnly: Boolean) {
        // Request the app update info from Play Core
        val appUpdateInfoTask = AppUpdateManagerFactory.create(this).appUpdateInfo

        appUpdateInfoTask.addOnSuccessListener(UpdateCheckListener(
            1,
            this,
            reportOnly
        ))
        appUpdateInfoTask.addOnFailureListener(CodedListener(12))

        // Saved at once rather than when the check finishes: the current time plus 14,400,000 ms,
        // which is four hours.
        AppPrefs.putDate("versionCheckDate", Date(java.lang.System.currentTimeMillis() + 14400000L))
    }

    /**
     * Does nothing without an emergency contact. Tablets get Please call with the number and an OK
     * button, phones the contact's own message and a Call button. The neutral button offers
     * location by SMS when the contact has sms, else by email when it has mailto; tablets get
     * neither. Unlike most alerts here it is cancelable, and it replaces an earlier
     * EmergencyAlert.
     */
    fun showEmergencyAlert() {
        val phone = ContactActions.getInstance().emergencyContact()
        if (phone != null) {
            val message =
                if (MainApplication.isTablet) String.format(
                    "Please call %s",
                    phone.get("number")
                ) else phone.getString("message")
            val builder = AlertDialog.Builder(this, R.style.AppAlertDialog)
            val titled = builder.setTitle(phone.getString("name"))
            titled.setIcon(R.mipmap.ic_launcher)
            titled.setMessage(message)
            titled.setPositiveButton("Show Latitude, Longitude", EmergencyClickListener(
                this,
                3
            ))
            titled.setNegativeButton(if (MainApplication.isTablet) "OK" else "Call",
                DictionaryClickListener(this, phone, 0))
            val sms = phone.getString("sms")
            if (sms != null && !MainApplication.isTablet) {
                val listener = EmergencyClickListener(this, 4)
                builder.setNeutralButton("Send Location by SMS", listener)
            } else if (phone.getString("mailto") != null && !MainApplication.isTablet) {
                val listener = EmergencyClickListener(this, 5)
                builder.setNeutralButton("Send Location by Email", listener)
            }
            showAlert(builder.create(), "EmergencyAlert", true, true)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState to super means fragments from an earlier
        // instance are not restored, so each creation starts with an empty container.
        super.onCreate(null)
        this.installSplashScreen()
        // Before the first screen: the prefs a fresh install needs, and the trail manager, whose open and
        // groomed counts Conditions shows.
        AppPrefs.patchPrefs()
        DeviceConfig.getInstance()
        this.fragmentManager = supportFragmentManager
        this.handler = Handler(Looper.getMainLooper())
        this.hideBarsTask = SwitchTask(this, 3)

        // Register this activity as a listener on the fragment manager
        fragmentManager!!.addOnBackStackChangedListener(this)

        this.statusReceiver = AppBroadcastReceiver(this, 6)
        // APP_BLOCK_STATE_CHANGED is the system broadcast sent when the user blocks or unblocks
        // this app's notifications.
        this.statusFilter = IntentFilter("android.app.action.APP_BLOCK_STATE_CHANGED")
        this.statusFilter!!.addAction(SettingsFragment.settingsChangedAction)
        this.statusFilter!!.addAction(AppContext.pauseTrackingAction)
        this.statusFilter!!.addAction(AppContext.stopTrackingAction)
        this.statusFilter!!.addAction(AppContext.resumeTrackingAction)

        // The same receiver is also registered locally, and onDestroy unregisters both.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from sending these
            // actions to the receiver; older versions use the two-argument form.
            this.registerReceiver(
                this.statusReceiver,
                this.statusFilter,
                RECEIVER_NOT_EXPORTED
            )
        } else this.registerReceiver(this.statusReceiver, this.statusFilter)
        MainApplication.localBroadcaster!!.registerReceiver(this.statusReceiver!!, this.statusFilter!!)

        // From API 35 an insets listener, CodedListener with code 11, is set on the decor view.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val rootView = window.decorView
            val listener = CodedListener(11)
            ViewCompat.setOnApplyWindowInsetsListener(rootView, listener)
        }

        if (!MainApplication.localMode) {
            val leaderManager = LeaderManager.getInstance()
            val accountManager = AccountManager.getInstance()
            // Outside local mode a membership sync task holding both managers is posted on the
            // application handler to run after 2000 ms.
            MainApplication.mainHandler.postDelayed(MembershipSyncTask(accountManager, leaderManager, 14), 2000L)
        }
    }

    public final override fun onDestroy() {
        // Both registrations are removed before super.onDestroy. unregisterReceiver throws for a
        // receiver that is not registered, so this must stay paired with the registration in
        // onCreate.
        this.unregisterReceiver(statusReceiver)
        MainApplication.localBroadcaster!!.unregisterReceiver(this.statusReceiver!!)
        super.onDestroy()
    }

    public final override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes the new intent what onResume reads through this.intent, and its new
        // identity hash lets onResume handle it.
        this.setIntent(intent)
    }

    public final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Handles three request codes and passes any other to super. For 104, RESULT_OK connects
        // cloud sync; for 103 the sign-in result is read; for 151 only resultCode 1 shows the
        // update warning, while RESULT_OK and RESULT_CANCELED are ignored.
        if (requestCode == 104) {
            // Any result but RESULT_OK falls back to local log storage.
            if (resultCode == RESULT_OK) {
                CloudSync.getInstance().connect()
            } else {
                CloudSync.getInstance()
                MainApplication.showWarning(
                    "Unable to Connect with Google Drive",
                    "Logs will be stored locally."
                )
                MainApplication.setUseCloud(0)
            }
        } else if (requestCode == 103) {
            val cloud = CloudSync.getInstance()
            // A missing account or a failed sign-in yields a failed task carrying the status.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            task.addOnSuccessListener(CloudSyncListener(cloud, 4))
                .addOnFailureListener(CodedListener(cloud, 15))
        } else if (requestCode == 151) {
            if (resultCode == 1) {
                MainApplication.showWarning("Update Failed", "Unable to install update.")
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }

    public final override fun onPostResume() {
        super.onPostResume()
        // Until MainApplication.startupDone is set, every post-resume queues another SwitchTask
        // with code 2 to run 500 ms later, so several can be pending if resumes come quickly.
        if (!MainApplication.startupDone) MainApplication.mainHandler.postDelayed(
            SwitchTask(this, 2),
            500L
        )
    }

    public final override fun onResume() {
        // Runs in three stages: outside local mode a config check that may add a blocking page and
        // stop; then pending notifications are replayed and cleared; then the launch intent is
        // handled once.
        super.onResume()

        if (!MainApplication.localMode) {
            var configIsValid = false
            // A config dated on an earlier day is refetched and treated as invalid for this
            // resume, so the update checks wait for a later one. A same-day config counts only
            // when its map is non-empty.
            if (!AppUtils.isSameDay(null, AppPrefs.getDate("configurationValidDate_1"))) {
                MainApplication.fetchResortConfig()
            } else {
                configIsValid = !MainApplication.configDictionary!!.map.isEmpty()
            }

            if (configIsValid && !updateShown) {
                val configDict = MainApplication.configDictionary!!

                // updateConfig must be present once the config is valid, since the next line
                // dereferences it with !!.
                val updateDict = configDict.get("updateConfig") as Dictionary?
                val systemStatusDict = updateDict!!

                // Example: appVersionAndroid 120 against versionNumber 118 marks an update; 118
                // against 118 does not.
                val isUpdate =
                    systemStatusDict.getInt("appVersionAndroid") > MainApplication.versionNumber

                // Dictionary.put takes the value first and the key second, as in the puts below:
                // the string icon512 is stored under image, the title under headline.
                val updatePage = Dictionary()
                updatePage.put("icon512", "image")

                var requiredFragment: OnboardingFragment? = null

                // Four outcomes follow: an update page with a button, an OS-update page, a
                // closed-season page, or none. An update counts only when enableUpdate is set or
                // the season has ended.
                if (isUpdate &&
                    (configDict.getBoolean("enableUpdate") || MainApplication.storage!!.isSeasonEnded())
                ) {
                    // The device meets the update's minimum API level, so the page offers the
                    // button, titled from buttonTitle or Update… when that is missing or empty.
                    if (systemStatusDict.getInt("minOSVersionAndroid") <= android.os.Build.VERSION.SDK_INT) {
                        var titleString = systemStatusDict.getString("headline")
                        if (titleString == null || titleString.isEmpty()) titleString =
                            "Update " + MainApplication.storage!!.getDisplayName() + " to the Latest Version"
                        updatePage.put(titleString, "headline")

                        // On the update path a missing message, like an empty
                        // string, falls back to the default body.
                        var bodyString = systemStatusDict.getString("message")
                        if (bodyString == null || bodyString.isEmpty()) {
                            bodyString =
                                "This version of " + MainApplication.storage!!.getDisplayName() +
                                        " is out of date. The app must be updated before you can continue.\n\nTap ‘Update…’ to install the latest version."
                        }
                        updatePage.put(bodyString, "body")

                        var buttonString = systemStatusDict.getString("buttonTitle")
                        if (buttonString == null || buttonString.isEmpty()) buttonString =
                            "Update…"
                        requiredFragment = OnboardingFragment.newSinglePage(updatePage, buttonString)
                    } else if (configDict.getBoolean("requireOSUpdateIfNeeded") || MainApplication.storage!!.isSeasonEnded()) {
                        val requiredVersion: Int =
                            systemStatusDict.getInt("minOSVersionAndroid")
                        var requiredVersionString: String
                        // Maps the API level to its Android release; levels outside the table
                        // print as API followed by the number, e.g. 29 gives API 29.
                        when (requiredVersion) {
                            30 -> requiredVersionString = "11"
                            31, 32 -> requiredVersionString = "12"
                            33 -> requiredVersionString = "13"
                            34 -> requiredVersionString = "14"
                            35 -> requiredVersionString = "15"
                            36 -> requiredVersionString = "16"
                            else ->
                                requiredVersionString = String.format(
                                    "API %d",
                                    requiredVersion
                                )
                        }

                        updatePage.put(
                            MainApplication.storage!!.getDisplayName() + " Needs To Be Updated",
                            "headline"
                        )
                        updatePage.put(
                            "This version of " + MainApplication.storage!!.getDisplayName() + " is out of date. Before you can install the new version your device must be running Android version " + requiredVersionString + " or higher.\n\nPlease update your version of Android then update the app.",
                            "body"
                        )
                        requiredFragment = OnboardingFragment.newSinglePage(updatePage, null)
                    }
                } else if (MainApplication.storage!!.isSeasonEnded()) {
                    var titleString = systemStatusDict.getString("headline")
                    if (titleString == null || titleString.isEmpty()) titleString =
                        MainApplication.storage!!.getDisplayName() + " Is Temporarily Unavailable"
                    updatePage.put(titleString, "headline")

                    var bodyString = systemStatusDict.getString("message")
                    if (bodyString == null || bodyString.isEmpty()) bodyString =
                        "An update for the new season will soon be available.\n\nDo not delete the app.\n\nPlease accept our apologies for the inconvenience."
                    updatePage.put(bodyString, "body")

                    requiredFragment = OnboardingFragment.newSinglePage(updatePage, null)
                }

                // The page goes on top without a back stack entry, and updateShown stops this
                // block from building another.
                if (requiredFragment != null) {
                    addFragment(
                        requiredFragment,
                        "obvc"
                    )
                    updateShown = true
                }
            }

            // Once a page has been shown, this and every later resume stop here, skipping
            // notifications and intent handling.
            if (updateShown) return
        }

        TaskDispatcher.getInstance()
        // The notification status that the start-up prompts read follows the permission at every resume.
        TaskDispatcher.checkNotificationPermission()
        // activeNotifications lists this app's notifications still posted in the status bar.
        val notifications = (getSystemService(NOTIFICATION_SERVICE) as android.app.NotificationManager).activeNotifications

        val activeNotifications: List<StatusBarNotification>
        activeNotifications = if (notifications == null) java.util.ArrayList()
        else Arrays.asList(*notifications)

        for (sbn in activeNotifications) {
            val note = sbn.notification
            val noteId = sbn.id

            // Tracking-channel notes 2 and 3 are replayed as in-app tracking notices from their
            // title and text extras, and note 4 as the tracking prompt, which goes through
            // MainApplication.currentActivity rather than this.
            if (note.channelId == ".tracking") {
                if (noteId == 3 || noteId == 2) {
                    AppContext.getInstance()
                    AppContext.showTrackingNotice(
                        noteId, note.extras.getString("android.title"),
                        note.extras.getString("android.text")
                    )
                } else if (noteId == 4) {
                    MainApplication.currentActivity!!.showTrackingPrompt()
                }
            } else {
                try {
                    // Other notes fire their content intent only when posted less than 14,400,000
                    // ms, four hours, ago; an older note, or a failed send, is just dropped.
                    if ((java.lang.System.currentTimeMillis() - note.`when`) < 14400000L) note.contentIntent.send()
                } catch (e: Exception) {
                }
            }

            // Every note seen is cancelled by its id with a null tag, whichever branch ran.
            TaskDispatcher.getNotificationManager().cancel(null, noteId)
        }
        TaskDispatcher.getInstance()
        TaskDispatcher.resetBadge()

        // Re-shows a coordinates popup created while the app was in the background, at the same
        // spot onLocationChanged uses.
        if (locationPopup != null && !locationPopup!!.isShowing) {
            locationPopup!!.showAtLocation(
                findViewById<View>(R.id.view_controller_fragment),
                Gravity.CENTER,
                0,
                -200
            )
        }

        val launchIntent = this.intent
        // Stops when this Intent object was already handled on an earlier resume.
        if (launchIntent.hashCode() == this.lastIntentHash) return
        this.lastIntentHash = launchIntent.hashCode()

        val action = launchIntent.action
        // Notification taps carry noteType, title and message extras and follow the same id rules
        // as the tracking notes above; other ids do nothing.
        if (AppContext.ACTION_NOTIFICATION == action) {
            val notificationId = launchIntent.getIntExtra("noteType", 0)
            val noteTitle = launchIntent.getStringExtra("title")
            val noteText = launchIntent.getStringExtra("message")
            if (notificationId == 3 || notificationId == 2) {
                AppContext.getInstance()
                AppContext.showTrackingNotice(notificationId, noteTitle, noteText)
            } else if (notificationId == 4) {
                this.showTrackingPrompt()
            }
        } else {
            val url = launchIntent.data
            // An intent with neither the notification action nor data ends processing here.
            if (url == null) return
            val host = url.host
            val scheme = url.scheme
            // Links in the app's own scheme are dispatched on host; the data is cleared first, so
            // this intent no longer carries the URI afterwards.
            if (MainApplication.urlScheme == scheme) {
                this.getIntent().data = null
                if ("mobileticket" == host) {
                    // The ticketcode query value, null when absent, is passed to TicketManager
                    // unchanged.
                    TicketManager.getInstance().addTicket(url.getQueryParameter("ticketcode"))
                } else if ("alpine-studio.example" == host) {
                    val uploader = StravaUploader.getInstance()
                    val code = url.getQueryParameter("code")
                    // With nothing stored under stravaAuthState the ?. call yields null, not true,
                    // so the error branch runs.
                    if (code != null && AppPrefs.getString("stravaAuthState")?.equals(url.getQueryParameter("state")) == true) {
                        // The authorization code is exchanged through Strava's OAuth token
                        // endpoint. A missing code, or a state other than the one the app sent,
                        // posts an error event with status -1 instead.
                        val tokenUrl =
                            "https://www.strava.com/oauth/token" +
                                    "?client_id=" + uploader.clientId +
                                    "&client_secret=" + uploader.clientSecret +
                                    "&code=" + Uri.encode(code) +
                                    "&grant_type=authorization_code"
                        uploader.requestToken("", tokenUrl)
                    } else {
                        val error =
                            AppUtils.buildError("Strava Connection Error", "Cannot authorize with Strava")
                        MainApplication.broadcastEvent(
                            StravaUploader.stravaErrorAction,
                            -1,
                            error
                        )
                    }
                } else if ("leaderboard" == host) {
                    val leaderManager = LeaderManager.getInstance()
                    // The in-app scheme passes code 0 to LeaderboardClickListener; web links below
                    // pass 1.
                    leaderManager.joinGroupFromUri(
                        url, LeaderboardClickListener(
                            this,
                            0
                        )
                    )
                } else if ("shortcut" == host) {
                    val shortcut = url.encodedPath
                    // Any shortcut first dismisses an open tracking prompt; paths other than the
                    // three below do nothing more.
                    this.dismissAlert("TrackingAlert")
                    if ("/update" == shortcut) {
                        this.checkForUpdate(true)
                    } else if ("/start_tracking" == shortcut) {
                        AppContext.getInstance().applyMode(4)
                    } else if ("/stop_tracking" == shortcut) {
                        AppContext.getInstance().applyMode(20)
                    }
                }
            } else if ("alpine-studio.example" == host) {
                // Web links on this host match by substring of the path, so any path containing
                // mobileticket or leaderboard qualifies, with mobileticket checked first.
                if (url.path!!.contains("mobileticket")) {
                    TicketManager.getInstance().addTicket(url.getQueryParameter("ticketcode"))
                } else if (url.path!!.contains("leaderboard")) {
                    val leaderManager = LeaderManager.getInstance()
                    leaderManager.joinGroupFromUri(
                        url, LeaderboardClickListener(
                            this,
                            1
                        )
                    )
                }
            }
        }
    }

    final override fun onLocationChanged(location: Location) {
        // Every fix first calls showSpinner(null). Mode 5 may prompt for tracking; all other modes
        // need an emergency contact and a timestamp before the coordinates are shown or sent.
        MainApplication.showSpinner(null)

        if (this.locationMode == 5) { // tracking prompt
            if (location != null) {
                val loc = GeoPoint(location)
                val zone: PointF = MainApplication.storage!!.findNearestGrid(loc).point
                // The prompt needs a nearest-grid point with both coordinates above zero and no
                // check recorded today, so it appears at most once a day; the date is saved right
                // after it is shown.
                if ((zone.x > 0.0f) && (zone.y > 0.0f) && !AppUtils.isSameDay(
                        null,
                        AppPrefs.getDate("runTrackCheck")
                    )
                ) {
                    showTrackingPrompt()

                    AppPrefs.putDate("runTrackCheck", Date())
                }
            }
        } else {
            if (location == null) {
                MainApplication.showWarning(
                    "Location Unavailable",
                    "Unable to find your location."
                )
                return
            }

            // Without an emergency contact no popup or message is made, modes 1 and 4 included.
            val phone = ContactActions.getInstance().emergencyContact()
            if (phone == null) {
                MainApplication.showWarning(
                    "Location not Available",
                    "There was an error retrieving your location."
                )
                return
            }

            val locationTime = location.time
            // SimpleDateFormat uses the default locale and time zone, so the month name, 12-hour
            // time and zone name follow the device.
            val dateFormat = SimpleDateFormat("MMM d, h:mm a z")
            val formattedDate = dateFormat.format(locationTime)

            // Modes 1 and 4 show latitude and longitude to six decimals, with the time, in a popup
            // that replaces any earlier one. It ignores outside touches;
            // LocationPopupTouchListener with code 1 intercepts its touches.
            if (this.locationMode == 1 || this.locationMode == 4) {
                val popupLayout = layoutInflater.inflate(R.layout.location_popup, null as ViewGroup?)
                val latTextView =
                    popupLayout.findViewById<TextView>(R.id.latitudeValue)!!
                val lonTextView =
                    popupLayout.findViewById<TextView>(R.id.longitudeValue)!!
                val timeTextView =
                    popupLayout.findViewById<TextView>(R.id.timeValue)!!
                latTextView.text = String.format("%.6f", location.latitude)
                lonTextView.text = String.format("%.6f", location.longitude)
                timeTextView.text = formattedDate

                if (this.locationPopup != null) this.locationPopup!!.dismiss()
                locationPopup = PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                locationPopup!!.setOutsideTouchable(false)
                locationPopup!!.setElevation(30.0f)
                locationPopup!!.setTouchInterceptor(LocationPopupTouchListener(
                    this,
                    1
                ))
                // Shown only while the app is in the foreground; otherwise onResume shows it
                // later.
                if (MainApplication.isAppForeground) locationPopup!!.showAtLocation(
                    findViewById<View>(R.id.view_controller_fragment),
                    Gravity.CENTER,
                    0,
                    -200
                )
            } else {
                // The text holds coordinates, recording time and a maps search link; %6f there
                // means width 6 with the default six decimals, so 46.5 prints as 46.500000 just as
                // with %.6f.
                val locationFormat =
                    "Last known location:\nLatitude: %.6f Longitude %.6f\nRecorded: %s\n\n%s\n"
                val locationString = String.format(
                    locationFormat, location.latitude, location.longitude, formattedDate,
                    String.format(
                        "https://www.google.com/maps/search/?api=1&query=%6f,%6f",
                        location.latitude, location.longitude
                    )
                )

                var intent: Intent? = null
                // Mode 2 sends the text as sms_body to the contact's sms value; mode 3 sends it as
                // a plain-text email to the contact's mailto address with subject Emergency
                // Message. Both go through a chooser.
                if (this.locationMode == 2) {
                    intent = AppUtils.smsIntent(phone.get("sms"))
                    intent.putExtra("sms_body", locationString)
                } else if (this.locationMode == 3) {
                    intent = Intent(Intent.ACTION_SEND)
                    intent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf<String>(phone.getString("mailto"))
                    )
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Emergency Message")
                    intent.putExtra(Intent.EXTRA_TEXT, locationString)
                    intent.setType("text/plain")
                }
                startActivity(Intent.createChooser(intent, "Emergency Message"))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Routes menu items: emergency and settings first, then every id other than the three help
        // guides, and the guides last. An id matched nowhere ends at return false so the caller's
        // handling can continue.
        val id = item.itemId

        if (id == R.id.menuEmergency) {
            showEmergencyAlert()
            return true
        }
        if (id == R.id.menuSettingsScreen) {
            replaceFragment(SettingsFragment.newInstance("preferences_main"))
            return true
        }
        if (id != R.id.helpResortGuide && id != R.id.helpGpsGuide && id != R.id.helpMaxAccuracy) {
            if (id == R.id.helpTutorial) {
                // newPageFlow may return null, in which case nothing is shown.
                val onboardingFragment = OnboardingFragment.newPageFlow(false)
                if (onboardingFragment != null) {
                    addFragment(onboardingFragment, "obvc")
                }
            } else {
                if (id == R.id.menuEmailDeveloper) {
                    // The subject carries the app name, its version, the device model and the
                    // Android release.
                    val aboutIntent = Intent(Intent.ACTION_SENDTO)
                    aboutIntent.setData(Uri.parse("mailto:"))
                    aboutIntent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf<String>(MainApplication.storage!!.settings.getString("contactEmail"))
                    )
                    aboutIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "About " + MainApplication.appName + " V " +
                                MainApplication.versionName + " [" + android.os.Build.MODEL + ", " + android.os.Build.VERSION.RELEASE + "]"
                    )
                    startActivity(Intent.createChooser(aboutIntent, "Message To Alpine Studio"))
                    return true
                }
                if (id == R.id.menuDeveloperPage) {
                    val baseUrl = "http://www.alpine-studio.example"
                    replaceFragment(WebViewController.newInstance(baseUrl, "Alpine Studio"))
                    return true
                }
                if (id == R.id.menuShareApp) { // Share This App
                    val shareIntent = Intent(
                        Intent.ACTION_SEND,
                        Uri.parse("mailto:")
                    )
                    val appLink =
                        "https://play.google.com/store/apps/details?id=" + MainApplication.resourcePackage
                    val appLinkText =
                        "<p>Check out this Android app:</p><p><a href=\"" + appLink + "\">" + appLink + "</a></p>"
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "About " + MainApplication.appName)
                    shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        Html.fromHtml(appLinkText, Html.FROM_HTML_MODE_LEGACY)
                    )
                    // setType clears the mailto data given in the constructor, so the chooser
                    // offers any app that accepts text/html, not only mail apps.
                    shareIntent.setType("text/html")
                    startActivity(
                        Intent.createChooser(
                            shareIntent,
                            "About " + MainApplication.appName
                        )
                    )
                    return true
                }
                if (id == R.id.menuRateApp) { // Rate This App
                    val rateThisIntent = Intent(Intent.ACTION_VIEW)
                    rateThisIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + MainApplication.resourcePackage))
                    // setPackage limits the view intent to the Play Store app.
                    rateThisIntent.setPackage("com.android.vending")
                    startActivity(rateThisIntent)
                    return true
                }
                if (id == R.id.menuAcknowledgements) { // Acknowledgements
                    val acknowledgementFragment: Fragment = AcknowledgementsController()
                    acknowledgementFragment.arguments!!.putString("pageTitle", "Acknowledgements")
                    replaceFragment(acknowledgementFragment)
                    return true
                }
            }
            return false
        }
        // Max Accuracy renders HTML from storage; the other two guides load help pages from
        // assets, the resort guide by storage's helpPage name and the GPS guide from GPS.html. The
        // item title becomes the page title.
        if (id == R.id.helpMaxAccuracy) { // Max Accuracy guide
            replaceFragment(
                WebViewController.newInstanceWithString(
                    MainApplication.storage!!.accuracyHelpHtml(),
                    item.title.toString()
                )
            )
            return true
        }
        // Base guide or GPS guide
        replaceFragment(
            WebViewController.newInstance(
                "file:///android_asset/help/" + (if (id == R.id.helpResortGuide) MainApplication.storage!!.helpPage() else "GPS") + ".html",
                item.title.toString()
            )
        )
        return true
    }

    final override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // A granted background location adds geofences. A granted fine location re-posts
        // TrackingTask with code 3 after 1000 ms when tracking mode is not 0, then adds geofences.
        // A denial stores false under the permission name, which requestPermission reads as asked
        // before. Other grants change nothing here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are matched by position in permissions. requestCode is not checked, so any
        // request reaching this activity is handled here.
        for (index in permissions.indices) {
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[index] == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
                    LocationGeofenceManager.getInstance().addGeofences()
                } else if (permissions[index] == Manifest.permission.ACCESS_FINE_LOCATION) {
                    val tracking = AppContext.getInstance()
                    if (tracking.mode != 0 && ContextCompat.checkSelfPermission(
                            MainApplication.appContext!!,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) { // re-enable tracking
                        tracking.handler.postDelayed(TrackingTask(tracking, 3), 1000L)
                    }
                    LocationGeofenceManager.getInstance().addGeofences()
                }
            } else if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                AppPrefs.putBoolean(permissions[index], false)
            }
        }
    }

    fun dismissAlert(tag: String) {
        // Removes the alert fragment with this tag, if any, even after state is saved; the tag
        // must belong to an AlertDialogFragment, or the cast throws.
        val alert = fragmentManager!!.findFragmentByTag(tag) as AlertDialogFragment?
        if (alert != null) alert.dismissAllowingStateLoss()
    }

    companion object {
        /**
         * Index order here defines the entries of all four text arrays below: 0 fine location, 1
         * background location, 2 contacts, 3 camera, 4 notifications. Adding a permission means
         * adding an entry at the same index in each array.
         */
        val PERMISSIONS: Array<String> = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.POST_NOTIFICATIONS
        )
        /**
         * Built once when the class is first initialized, so MainApplication.storage must be usable by
         * then. A later resort change is not reflected in this text.
         */
        val PERMISSION_EXPLANATIONS: Array<String?> = arrayOf(
            "To show your location on the trail map, track your location during runs, share your location at the resort with friends, or receive location-specific alerts, the app needs access to your precise location.",
            "Would you like to receive special messages while you are at " + MainApplication.storage!!.getResortName() + "? To receive these messages you must allow access to your location all the time so that the app knows when you are at the resort.\n\nWhen you allow access all the time, the app ignores your location outside the resort.",
            "The app needs your permission to access Contacts for phone numbers and email addresses of friends. The app uses contact information only when you invite friends to share locations or to join leaderboard groups.",
            "To access the camera.",
            "To alert you when GPS tracking starts and stops, and when the resort has sent you a message, the app needs your permission to display notifications."
        )
        /**
         * Titles for the first-request explanation alert; READ_CONTACTS at index 2 gives Contacts
         * Access.
         */
        val PERMISSION_TITLES: Array<String?> = arrayOf(
            "Location Access",
            "Resort Notifications",
            "Contacts Access",
            "Camera Access",
            "Receive Notifications"
        )

        /**
         * Titles for the Settings alert requestPermission shows after a lasting denial;
         * READ_CONTACTS at index 2 gives Contacts Unavailable.
         */
        val PERMISSION_DENIED_TITLES: Array<String?> = arrayOf(
            "Location Unavailable",
            "Location Unavailable",
            "Contacts Unavailable",
            "Camera access is disallowed",
            "Notifications are disabled"
        )

        /**
         * Each completes the phrase is not authorized to in the denial message; index 2 makes it
         * end with see your contacts.
         */
        val PERMISSION_DENIED_MESSAGES: Array<String?> = arrayOf(
            "see your precise location",
            "see your location",
            "see your contacts",
            "use the camera",
            "show notifications"
        )
    }
}
