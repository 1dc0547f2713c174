/*
 * Routes each received broadcast to one app component, chosen by the integer kind fixed at
 * construction. The target is cast to the type that kind expects, so a kind paired with the wrong
 * target type throws a ClassCastException on the first broadcast. Most branches first filter on
 * the intent action, then call a refresh, reload, save or state setter on the target. Several
 * foreground and network branches build an OkHttp request and hand it to NetworkCache, gated by a
 * timestamp kept in AppPrefs and, for some targets, an in-flight flag on the target. Other shared
 * state lives in the AppContext singleton and in MainApplication statics.
 */
package app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import app.analytics.MeasurementFlags
import app.analytics.MeasurementService
import app.analytics.SwitchTask
import app.callbacks.BatchCallback
import app.core.CamImageHolder
import app.core.TaskDispatcher
import app.core2.AppContext
import app.core2.AppPrefs
import app.core2.AppSession
import app.core2.AppUtils
import app.core2.CamManager
import app.core2.ContactActions
import app.core2.DeviceConfig
import app.core2.DeviceRegistry
import app.core2.LeaderManager
import app.core2.LiftsConfig
import app.core2.MainApplication
import app.core2.NetworkCache
import app.core2.NoticeManager
import app.core2.PushwooshManager
import app.core2.RefreshScheduler
import app.core2.RequestCallback
import app.core2.RetryScheduler
import app.core2.TicketManager
import app.intents.IntentListener
import app.intents.IntentParser
import androidx.work.Logger
import app.main.MainActivity
import app.tasks.PendingTask
import app.trackers.BatteryLogTags
import app.trackers.BatteryLowLogTags
import app.trackers.BatteryStateListener
import app.trackers.StorageLogTags
import app.workers.Worker
import com.google.android.gms.internal.measurement.zzqp
import com.welriria.app.LinkPushPopup
import com.welriria.apis.SettingsFragment
import com.welriria.cells.BaseCell
import okhttp3.Request
import plist.Dictionary
import java.util.Date

// Each kind selects which target handles the broadcast.
class AppBroadcastReceiver(
    val target: Any,
    val kind: Int,
) : BroadcastReceiver() {

    /**
     * Binds a MeasurementService to kind 5, so callers do not have to pass the magic number
     * themselves.
     */
    constructor(service: MeasurementService) : this(service, 5)

    /**
     * A single `when` on kind picks the branch, and nothing else in the class changes between
     * calls. Any kind outside 0..18, including negatives, falls through to the DeviceConfig
     * branch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            // Work is handed to the target's executor instead of being done here, so onReceive
            // returns without running the task on the calling thread.
            0 -> run {
                (target as ExecutorHolder).executor.execute(PendingTask(this, context, 3))
            }

            1 -> run {
                // Skips the last sticky broadcast that the platform replays at registration, so
                // only broadcasts sent after registering get parsed.
                if (isInitialStickyBroadcast) return
                val listener = target as IntentListener
                // The parse uses configuration held by the listener itself, and the parsed result
                // goes straight back to that same listener.
                listener.onParsed(IntentParser.parse(context, intent, listener.parseConfig, listener.parseTarget))
            }

            2 -> run {
                (target as BaseCell).update(intent)
            }

            3 -> run {
                (target as Worker).onTrigger()
            }

            4 -> run {
                val listener = target as BatteryStateListener
                // trackerType selects which pair of platform actions is watched: 0 is charging, 1
                // is battery level, and any other value is storage. In every pair, true means the
                // good state (charging, okay or storage ok).
                when (listener.trackerType) {
                    0 -> {
                        val action = intent.action
                        // A missing action returns before logging. Actions outside the listed pair
                        // are logged but leave the state unchanged.
                        if (action == null) return
                        Logger.get().debug(BatteryLogTags.TAG, "Received $action")
                        // Both the older power-connection actions and the newer charging actions
                        // map to the same state. Either source alone is enough to update the
                        // listener.
                        when (action) {
                            "android.intent.action.ACTION_POWER_CONNECTED",
                            "android.os.action.CHARGING" -> {
                                listener.setState(true)
                            }
                            "android.intent.action.ACTION_POWER_DISCONNECTED",
                            "android.os.action.DISCHARGING" -> {
                                listener.setState(false)
                            }
                        }
                    }

                    1 -> {
                        if (intent.action == null) return
                        Logger.get().debug(BatteryLowLogTags.TAG, "Received ${intent.action}")
                        when (intent.action) {
                            "android.intent.action.BATTERY_OKAY" -> listener.setState(true)
                            "android.intent.action.BATTERY_LOW" -> listener.setState(false)
                        }
                    }

                    else -> {
                        if (intent.action == null) return
                        Logger.get().debug(StorageLogTags.TAG, "Received ${intent.action}")
                        when (intent.action) {
                            "android.intent.action.DEVICE_STORAGE_OK" -> listener.setState(true)
                            "android.intent.action.DEVICE_STORAGE_LOW" -> listener.setState(false)
                        }
                    }
                }
            }

            // Every path logs through service.logger or posts to service.scheduler, and each of
            // these is passed to checkInitialized just before use.
            5 -> run {
                val service = target as MeasurementService
                if (intent == null) {
                    MeasurementService.checkInitialized(service.logger)
                    service.logger.warnings.log("App receiver called with null intent")
                } else {
                    // Batches, triggers, a null action and any other action each take separate
                    // paths. Only the first two schedule work, and the rest only log a warning.
                    when (intent.action) {
                        "com.google.android.gms.measurement.BATCHES_AVAILABLE" -> {
                            MeasurementService.checkInitialized(service.logger)
                            service.logger.verbose.log("[sgtm] App Receiver notified batches are available")
                            MeasurementService.checkInitialized(service.scheduler)
                            // The batch handling is posted to the scheduler rather than run here,
                            // keeping onReceive short.
                            service.scheduler.post(BatchCallback(this, 29))
                        }

                        "com.google.android.gms.measurement.TRIGGERS_AVAILABLE" -> {
                            zzqp.zza()
                            // When the triggers flag is off, the branch returns before logging, so
                            // a disabled feature leaves no trace here.
                            if (!service.config.isEnabled(null, MeasurementFlags.TRIGGERS)) return
                            MeasurementService.checkInitialized(service.logger)
                            service.logger.verbose.log("App receiver notified triggers are available")
                            MeasurementService.checkInitialized(service.scheduler)
                            service.scheduler.post(SwitchTask(target, 0))
                        }

                        null -> {
                            MeasurementService.checkInitialized(service.logger)
                            service.logger.warnings.log("App receiver called with null action")
                        }

                        else -> {
                            MeasurementService.checkInitialized(service.logger)
                            service.logger.warnings.log("App receiver called with unknown action")
                        }
                    }
                }
            }

            6 -> run {
                val activity = target as MainActivity
                when {
                    // Runs only when the stored season setting no longer matches the preference.
                    // An unchanged setting does nothing, which avoids needlessly recreating the
                    // activity.
                    SettingsFragment.settingsChangedAction == intent.action -> {
                        val pref = AppPrefs.getStringFlag("pref_season")
                        if (MainApplication.storage!!.summer != pref) {
                            MainApplication.resetSession()
                            // Storage is read again after resetSession, so the values used below
                            // come from the state the reset leaves.
                            val storage = MainApplication.storage!!
                            // The flag records whether the chosen season differs from the one
                            // isInSeason reports, for example summer chosen while isInSeason says
                            // otherwise gives true.
                            AppPrefs.putBoolean("pref_manualseason", storage.summer != storage.isInSeason())
                            // The next season check is scheduled two days after now.
                            AppPrefs.putDate("seasonCheckDate", Date(MainApplication.oneDayMillis * 2L + System.currentTimeMillis()))
                            // Recreating the activity rebuilds its UI under the new season.
                            activity.recreate()
                        }
                    }

                    AppContext.pauseTrackingAction == intent.action -> {
                        AppContext.getInstance().applyMode(4)
                        TaskDispatcher.getNotificationManager().cancel(4)
                    }

                    AppContext.stopTrackingAction == intent.action -> {
                        val session = AppContext.getInstance()
                        // pendingMode and groupId are cleared before applyMode(20). A later resume
                        // broadcast then finds pendingMode 0 and skips restoring any mode.
                        session.pendingMode = 0
                        session.groupId = 0
                        session.applyMode(20)
                        TaskDispatcher.getNotificationManager().cancel(3)
                        activity.dismissAlert("TrackingAlert")
                    }

                    AppContext.resumeTrackingAction == intent.action -> {
                        val session = AppContext.getInstance()
                        // When nothing was pending, only the notification and the alert are
                        // cleared.
                        if (session.pendingMode > 0) {
                            // Bit 8 of pendingMode is kept only if the user still belongs to the
                            // saved group, in which case that group is reselected. For example,
                            // pendingMode 9 with no membership becomes 9 and not 8 = 1, and mode 1
                            // is applied.
                            if ((session.pendingMode and 8) > 0 && LeaderManager.getInstance().findMembershipByGroupId(session.groupId) != null) {
                                session.selectedGroup = session.groupId
                            } else {
                                session.pendingMode = session.pendingMode and 8.inv()
                            }
                            session.applyMode(session.pendingMode)
                        }
                        TaskDispatcher.getNotificationManager().cancel(3)
                        activity.dismissAlert("TrackingAlert")
                    }

                    "android.app.action.APP_BLOCK_STATE_CHANGED" == intent.action -> {
                        // Reacts to the platform broadcast for a change in the app's blocked state
                        // by checking notification permission again.
                        TaskDispatcher.getInstance()
                        TaskDispatcher.checkNotificationPermission()
                    }
                }
            }

            7 -> run {
                // Only the foreground action shows the popup, and every other action is ignored.
                if (".appToForeground" == intent.action) {
                    (target as LinkPushPopup).show()
                }
            }

            8 -> run {
                val manager = target as CamManager
                when {
                    ".appToForeground" == intent.action ||
                            ".networkOn" == intent.action -> manager.fetchCamsFeed()

                    ".switchSeason" == intent.action -> manager.reload()
                }
            }

            9 -> run {
                val session = target as AppSession
                when {
                    ".appToForeground" == intent.action -> session.refresh(false)
                    ".switchSeason" == intent.action -> session.switchSeason()
                    LiftsConfig.updatedAction == intent.action -> {
                        // The lifts value is overwritten only if it has no value yet or if its
                        // sourceKey starts with "internal". Values from any other source are kept.
                        // A missing liftsOpen entry makes the cast throw.
                        val storedValue = session.statusValues.get("liftsOpen") as Dictionary
                        if (!storedValue.map.containsKey("value") ||
                            (storedValue.map.containsKey("sourceKey") &&
                                storedValue.getString("sourceKey").startsWith("internal"))) {
                            storedValue.put(LiftsConfig.openLifts, "value")
                        }
                        // The data-updated event is sent even when the stored value was left
                        // untouched, unlike the trails branch below.
                        MainApplication.sendEvent(AppSession.dataUpdatedAction)
                    }
                    DeviceConfig.trailsUpdatedAction == intent.action -> {
                        // changed becomes true if either the open-trails or the groomed-trails
                        // entry is rewritten. It uses the same source rule as the lifts branch.
                        var changed = false
                        val trailDict = session.statusValues.get("trailsOpen") as Dictionary
                        if (!trailDict.map.containsKey("value") ||
                            (trailDict.map.containsKey("sourceKey") &&
                                trailDict.getString("sourceKey").startsWith("internal"))) {
                            trailDict.put(DeviceConfig.getInstance().openTrails, "value")
                            changed = true
                        }
                        val groomedDict = session.statusValues.get("trailsGroomed") as Dictionary
                        if (!groomedDict.map.containsKey("value") ||
                            (groomedDict.map.containsKey("sourceKey") &&
                                groomedDict.getString("sourceKey").startsWith("internal"))) {
                            groomedDict.put(DeviceConfig.getInstance().groomedTrails, "value")
                            changed = true
                        }
                        // Listeners hear about trail data only if at least one entry was actually
                        // rewritten.
                        if (changed) {
                            MainApplication.sendEvent(AppSession.dataUpdatedAction)
                        }
                    }
                }
            }

            10 -> run {
                if (".appToForeground" == intent.action) {
                    val contacts = target as ContactActions
                    // Requires three things: no check already running, network present, and a last
                    // contacts check that is not recent. isChecking is set before enqueueing, so
                    // repeated foreground broadcasts do not start a second request.
                    if (!contacts.isChecking && MainApplication.isNetworkAvailable() &&
                        !AppUtils.isRecent(AppPrefs.getDate("lastContactsCheck"))) {
                        contacts.isChecking = true
                        val requestBuilder = Request.Builder()
                        requestBuilder.url(contacts.url)
                        // The stored ETag goes in If-None-Match only when cached contacts exist. A
                        // not-modified reply is useful only if there is a cached copy to fall back
                        // on.
                        if (contacts.cachedContacts != null && AppPrefs.prefs.contains("lastContactsETag")) {
                            requestBuilder.header("If-None-Match", AppPrefs.getString("lastContactsETag"))
                        }
                        val request = requestBuilder.build()
                        // The response is delivered to the contacts target through TaskDispatcher
                        // kind 12.
                        NetworkCache.enqueue(request, TaskDispatcher(contacts, 12))
                    }
                }
            }

            11 -> run {
                val retry = target as RetryScheduler
                if (".networkOn" == intent.action) {
                    // With nothing pending, or a send already in progress, a retry fires only
                    // after 60000 ms since lastAttempt. For example, an attempt at 10:00:00
                    // ignores network-on at 10:00:30 and retries at 10:01:01. A pending request
                    // that is not being sent is resent at once.
                    if (retry.pendingRequest == null || retry.isSending) {
                        if (System.currentTimeMillis() > retry.lastAttempt.time + 60000L) {
                            retry.retry()
                        }
                    } else {
                        retry.resend()
                    }
                }
            }

            12 -> run {
                val refresh = target as RefreshScheduler
                when {
                    ".appToForeground" == intent.action || ".networkOn" == intent.action -> refresh.refresh(false)
                    ".switchSeason" == intent.action -> refresh.switchSeason()
                }
            }

            13 -> run {
                val leaderManager = target as LeaderManager
                val action = intent.action
                when {
                    ".networkOn" == action -> leaderManager.flushPendingLog()
                    AppContext.locationUpdateAction == action -> {
                        // A track log is submitted only for a signed-in user whose current mode
                        // has bit 4 clear.
                        if (leaderManager.currentUserId != null && (AppContext.getInstance().mode and 4) == 0) {
                            // The device is looked up by track owner and by a log name derived
                            // from the track date. If no device matches, nothing is submitted.
                            val device = DeviceRegistry.instance.find(
                                AppContext.getInstance().trackOwner,
                                DeviceRegistry.toLogName(AppContext.getInstance().trackDate),
                            )
                            if (device != null) {
                                leaderManager.submitTrackLog(device, false, null)
                            }
                        }
                    }
                    ".appToForeground" == action -> {
                        if (leaderManager.currentUserId != null) {
                            val deviceId = AppPrefs.getString("pushDeviceID")
                            // The profile is updated when the stored push device ID is present and
                            // differs from the one recorded in the user's profile.
                            if (deviceId != null && !deviceId.equals(leaderManager.currentUserInfo.getString("pushwoosh_user_id"))) {
                                leaderManager.updateProfile(null, CamImageHolder(22))
                            }
                        }
                        // Once per day, the sharing count is zeroed and the cached leaderboard
                        // properties and map controller are dropped. The reset time is then
                        // stamped with now, so later foregrounds the same day skip this.
                        if (!AppUtils.isSameDay(null, AppPrefs.getDate("sharingResetTime"))) {
                            AppContext.getInstance().sharingCount = 0
                            leaderManager.leaderboardProps = null
                            leaderManager.mapController = null
                            AppPrefs.putDate("sharingResetTime", Date())
                        }
                    }
                }
            }

            14 -> run {
                val config = target as LiftsConfig
                when {
                    ".appToForeground" == intent.action ||
                            ".networkOn" == intent.action ||
                            ".appTokenRenewed" == intent.action -> config.refresh(false)

                    ".switchSeason" == intent.action -> config.switchSeason()
                }
            }

            15 -> run {
                val tracking = target as AppContext
                when {
                    "android.intent.action.BATTERY_CHANGED" == intent.action -> {
                        // A "plugged" value of 0 means the device runs on battery, and the level
                        // then becomes level divided by scale. For example, 45 with a scale of 100
                        // gives 0.45. When charging, or when the extra is missing (the -1
                        // default), the level is pinned to 1.0.
                        if (intent.getIntExtra("plugged", -1) == 0) {
                            val scale = intent.getIntExtra("scale", 0)
                            tracking.batteryLevel = intent.getIntExtra("level", 0).toFloat() / scale
                        } else {
                            tracking.batteryLevel = 1.0f
                        }
                        // onBatteryChanged runs after every battery update, whichever way the
                        // level was computed.
                        tracking.onBatteryChanged()
                    }
                    "android.os.action.POWER_SAVE_MODE_CHANGED" == intent.action -> {
                        val powerManager = MainApplication.appContext!!.getSystemService(Context.POWER_SERVICE) as PowerManager
                        // With both power saver and location power saver off, a suspended mode is
                        // restored, but only if the app is in the foreground. suspendedMode is
                        // cleared either way, so a background return never restores it later.
                        if (!powerManager.isPowerSaveMode() && powerManager.getLocationPowerSaveMode() <= 0) {
                            val suspendedMode = tracking.suspendedMode
                            if (suspendedMode != 0) {
                                if (MainApplication.isAppForeground) {
                                    tracking.applyMode(suspendedMode)
                                }
                                tracking.suspendedMode = 0
                            }
                        } else if ((tracking.mode and 12) > 0) {
                            tracking.suspendForBatterySaver("Battery Saver is on. Tracking and sharing are disabled when Battery Saver is on.")
                        }
                    }
                }
            }

            16 -> run {
                if (".appToForeground" == intent.action || ".networkOn" == intent.action) {
                    val noticeManager = target as NoticeManager
                    val lastCheck = AppPrefs.getDate("lastNoticeCheck")
                    // Notices are checked at most once per 3600000 ms, which is one hour. A
                    // missing last-check date always allows a check.
                    if (lastCheck == null || System.currentTimeMillis() > lastCheck.time + 3600000L) {
                        if (!noticeManager.isChecking && MainApplication.isNetworkAvailable()) {
                            noticeManager.isChecking = true
                            val requestBuilder = Request.Builder()
                            // The notice URL is produced by inserting the contacts id into the
                            // manager's format string.
                            requestBuilder.url(String.format(noticeManager.urlFormat, MainApplication.storage!!.getContactsId()))
                            if (AppPrefs.prefs.contains("lastNoticeETag")) {
                                requestBuilder.header("If-None-Match", AppPrefs.getString("lastNoticeETag"))
                            }
                            val request = requestBuilder.build()
                            // The response is handed to the notice manager through TaskDispatcher
                            // kind 14. isChecking was set just before this to block parallel
                            // checks.
                            NetworkCache.enqueue(request, TaskDispatcher(noticeManager, 14))
                        }
                    }
                }
            }

            17 -> run {
                if (".appToForeground" == intent.action ||
                    ".networkOn" == intent.action ||
                    ".appTokenRenewed" == intent.action) {
                    val manager = target as PushwooshManager
                    val lastCheck = AppPrefs.getDate("tagsCheckDate")
                    // Tags are fetched at most once per calendar day, measured from tagsCheckDate.
                    if (!AppUtils.isSameDay(null, lastCheck)) {
                        val requestBuilder = Request.Builder()
                        requestBuilder.url(manager.tagsUrl)
                        // The stored app auth token is sent as a bearer token. Token renewal is
                        // one of the triggers, so the request can be retried with a fresh token.
                        requestBuilder.addHeader("Authorization", "Bearer " + AppPrefs.getString("appAuthToken"))
                        val request = requestBuilder.build()
                        // This uses fetch with RequestCallback kind 4 instead of the enqueue path
                        // used by the contacts and notices branches.
                        NetworkCache.fetch(request, RequestCallback(manager, 4))
                    }
                }
            }

            18 -> run {
                // Tickets are saved when the app goes to the background.
                if (".appToBackground" == intent.action) {
                    (target as TicketManager).saveTickets()
                }
            }

            else -> run {
                // Reached for kind 19 and above or any negative kind. It mirrors the LiftsConfig
                // branch: foreground, network-on and token-renewed trigger a refresh, and a season
                // switch triggers switchSeason.
                val config = target as DeviceConfig
                when {
                    ".appToForeground" == intent.action ||
                            ".networkOn" == intent.action ||
                            ".appTokenRenewed" == intent.action -> config.refresh(false)

                    ".switchSeason" == intent.action -> config.switchSeason()
                }
            }
        }
    }
}
