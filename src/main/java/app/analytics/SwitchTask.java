/*
 * Runs one small deferred job, chosen by an integer selector, against a single argument object.
 * run() casts the argument to whatever type the selected branch expects. The jobs cover
 * measurement trigger handling, forced wake lock release, start-up prompts on the main activity,
 * hiding bars, dismissing a popup, refreshing cams, reporting leaderboard and Strava errors,
 * fetching group locations, reading push tags, polling a Strava upload and unpressing a callout
 * button. Both fields are final, so an instance repeats the same job each time it is run. If the
 * argument's type does not match the selector, the cast throws ClassCastException when the task
 * runs.
 */
package app.analytics;

import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.welriria.app.LinkPushPopup;
import com.pushwoosh.Pushwoosh;
import com.welriria.activity.TabViewController;
import com.welriria.apis.AlertClickListener;
import com.welriria.apis.HomeViewController;

import java.io.IOException;
import java.util.Date;

import javax.net.ssl.SSLException;

import ui.TouchListener;
import widgets.ClickWrapper;
import app.core.TaskDispatcher;
import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.CamManager;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.NetworkCache;
import app.core2.PushCallback;
import app.core2.PushwooshManager;
import app.core2.ResortSeasonState;
import app.core2.StravaUploader;
import app.main.ActionListener;
import app.main.MainActivity;
import app.support.TaggedHolder;
import util.UrlBuilder;
import app.wakelock.WakeLockHolder;
import com.welriria.app.R;
import mapping.CalloutView;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import androidx.fragment.app.Fragment;

public final class SwitchTask implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 11 have their own cases, and every other value goes
     * to the default branch.
     */
    public final int taskId;
    /**
     * Its runtime type must match what the selected branch casts to, for example MainActivity for
     * selector 2.
     */
    public final Object arg;

    /**
     * The argument comes first and the selector second, the reverse of the field order.
     */
    public SwitchTask(Object arg, int taskId) {
        this.taskId = taskId;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                MeasurementService measurementService = (MeasurementService) this.arg;
                TriggerState triggerState = measurementService.trigger;
                Campaign campaign = measurementService.campaign;
                // The campaign work runs only when the trigger count is exactly 1; any other count
                // just logs that the app is not eligible.
                MeasurementService.prepareTrigger(triggerState);
                triggerState.prepare();
                if (triggerState.getCount() == 1) {
                    MeasurementService.prepareCampaign(campaign);
                    campaign.prepare();
                    // A pending handler task is cancelled before a new thread runs CampaignTask
                    // with selector 3, so the old scheduled work does not run alongside it.
                    HandlerTask handlerTask = campaign.handlerTask;
                    if (handlerTask != null) {
                        handlerTask.cancelPending();
                    }
                    MeasurementService.prepareCampaign(campaign);
                    CampaignTask dialog = new CampaignTask(campaign, 3);
                    Thread thread = new Thread(dialog);
                    thread.start();
                    return;
                }
                MeasurementLogger logger = measurementService.logger;
                MeasurementService.prepareLogger(logger);
                TraceLogger traceLogger = logger.log;
                traceLogger.info("registerTrigger called but app not eligible");
                return;
            case 1:
                WakeLockHolder holder = (WakeLockHolder) this.arg;
                // Holding holder.lock keeps the isHeld check, the release and the state change
                // together against other code that locks the same object.
                synchronized (holder.lock) {
                    if (holder.isHeld()) {
                        Log.e("WakeLock", String.valueOf(holder.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                        holder.release();
                        // If the holder still reports held after one release, its state is set to
                        // 1 and its waiters are woken.
                        if (holder.isHeld()) {
                            holder.state = 1;
                            holder.notifyWaiters();
                        }
                    }
                }
                return;
            case 2:
                final MainActivity mainActivity = (MainActivity) this.arg;
                // In winter mode with a track view, when AppUtils.isSameDay returns false for the
                // stored runTrackCheck date, locationMode is set to 5 and the navigator is run.
                if (MainApplication.hasTrackView && !MainApplication.storage.summer && !AppUtils.isSameDay(null, AppPrefs.getDate("runTrackCheck"))) {
                    mainActivity.locationMode = 5;
                    AppContext.getNavigator().navigate(mainActivity, false);
                }
                // Prompts appear only on the home screen and only when no tracking alert, update
                // notice or cloud mode is active; this early return leaves startupDone unset.
                if (MainApplication.isCloudMode || !(mainActivity.visibleFragment() instanceof HomeViewController) || mainActivity.trackingAlert != null || mainActivity.updateShown) {
                    return;
                }
                // The prompts below run once per process: later resumes post no more start-up tasks.
                MainApplication.startupDone = true;
                int notificationStatus = AppPrefs.getIntPref("notificationStatus");
                // At most one prompt is shown per run, because each branch that acts returns right
                // away. A missing notificationCheckDate counts as due. A status of -1 schedules
                // the next check 14 days out, and any other nonzero status schedules it one day
                // out, so -1 gives now plus 14 times oneDayMillis.
                if (notificationStatus != 0) {
                    Date notificationCheckDate = AppPrefs.getDate("notificationCheckDate");
                    Date currentDate = new Date();
                    if (notificationCheckDate == null || notificationCheckDate.before(currentDate)) {
                        mainActivity.requestPermission("android.permission.POST_NOTIFICATIONS");
                        int days = notificationStatus == -1 ? 14 : 1;
                        Date nextNotificationCheck = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * days);
                        AppPrefs.putDate("notificationCheckDate", nextNotificationCheck);
                        return;
                    }
                }
                Date versionCheckDate = AppPrefs.getDate("versionCheckDate");
                Date currentDate2 = new Date();
                // A missing or past versionCheckDate hands control to checkForUpdate(false), and
                // no later prompt is considered in this run.
                if (versionCheckDate == null || versionCheckDate.before(currentDate2)) {
                    mainActivity.checkForUpdate(false);
                    return;
                }
                // The preference is read again here, so this prompt only runs while the status is
                // 0.
                if (AppPrefs.getIntPref("notificationStatus") == 0 && ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    Date backgroundLocDate = AppPrefs.getDate("backGroundLocCheckDate");
                    // Unlike the notification check, a missing date skips this prompt; only a
                    // stored date already in the past asks again, and the next check is set 10
                    // days ahead.
                    if (backgroundLocDate != null && backgroundLocDate.before(new Date())) {
                        mainActivity.requestPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
                        Date nextBackgroundLocCheck = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * 10);
                        AppPrefs.putDate("backGroundLocCheckDate", nextBackgroundLocCheck);
                        return;
                    }
                }
                ResortSeasonState resortSeasonState = MainApplication.storage;
                // A mismatch between the summer flag and isInSeason() offers a switch to the other
                // season. The review branch below is reached only when they agree.
                if (resortSeasonState.summer != resortSeasonState.isInSeason()) {
                    Date seasonCheckDate = AppPrefs.getDate("seasonCheckDate");
                    Date currentDate3 = new Date();
                    // A null seasonCheckDate means no prompt; after showing one, the next check is
                    // set 7 days later.
                    if (seasonCheckDate != null && seasonCheckDate.before(currentDate3)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.AppAlertDialog);
                        String title = MainApplication.storage.summer ? "Switch to Winter Season?" : "Switch to Summer Season?";
                        String message = MainApplication.storage.summer ? "%s is set for the Summer season. Would you like it set for the Winter season?" : "%s is set for the Winter season. Would you like it set for the Summer season?";
                        builder.setIcon(R.drawable.ic_info);
                        AlertDialog.Builder titledBuilder = builder.setTitle(title);
                        // The %s in the chosen message is filled with the display name.
                        String finalMsg = String.format(message, MainApplication.storage.getDisplayName());
                        titledBuilder.setMessage(finalMsg);
                        titledBuilder.setIcon(R.mipmap.ic_launcher);
                        titledBuilder.setPositiveButton("Yes", new ActionListener(mainActivity, 1));
                        titledBuilder.setNegativeButton("No", new AlertClickListener(13));
                        mainActivity.showAlert(builder.create(), "SeasonAlert", false, true);
                        Date nextSeasonCheck = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * 7);
                        AppPrefs.putDate("seasonCheckDate", nextSeasonCheck);
                    }
                } else if (!AppPrefs.getBooleanPref("declinedToRate") && AppPrefs.getXmlDocument("lastReviewedDate") == null) {
                    Date reviewDate = AppPrefs.getDate("reviewCheckDate");
                    if (reviewDate != null && reviewDate.before(new Date())) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, R.style.AppAlertDialog);
                        builder.setIcon(R.drawable.ic_info);
                        String reviewTitle = "Rate " + MainApplication.storage.getDisplayName() + "?";
                        AlertDialog.Builder titledBuilder = builder.setTitle(reviewTitle);
                        titledBuilder.setMessage("Please consider reviewing the app.");
                        titledBuilder.setIcon(R.mipmap.ic_launcher);
                        titledBuilder.setPositiveButton("Rate", new ActionListener(mainActivity, 0));
                        titledBuilder.setNeutralButton("Later", new AlertClickListener(20));
                        titledBuilder.setNegativeButton("No Thanks", new AlertClickListener(19));
                        mainActivity.showAlert(builder.create(), "ReviewAlert", false, true);
                        Date nextReviewCheck = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * 7);
                        AppPrefs.putDate("reviewCheckDate", nextReviewCheck);
                    }
                }
                return;
            case 3:
                TabViewController tabViewController = (TabViewController) this.arg;
                // Bars are hidden only when the fragment in the controller container implements
                // TouchListener; otherwise nothing happens.
                Fragment fragment = tabViewController.fragmentManager.findFragmentById(R.id.view_controller_fragment);
                if (fragment instanceof TouchListener) {
                    tabViewController.appBar.hide();
                    TouchListener touchListener = (TouchListener) fragment;
                    touchListener.showBars(false);
                    return;
                }
                return;
            case 4:
                LinkPushPopup popupHolder = (LinkPushPopup) this.arg;
                PopupWindow popupWindow = (PopupWindow) popupHolder.popup;
                // Clearing the reference after dismissing makes a repeat run a no-op.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupHolder.popup = null;
                    return;
                }
                return;
            case 5:
                CamManager camManager = (CamManager) ((TaskDispatcher) this.arg).data;
                // The bitmap cache is emptied before the resolved cam list replaces the current
                // one, so images cached for the old list are not reused. Setup URLs are then
                // fetched and listeners are notified.
                camManager.bitmapCache.evictAll();
                camManager.cams = camManager.resolvedCams;
                camManager.fetchSetupUrls();
                MainApplication.broadcastEvent(CamManager.CAMS_UPDATED_ACTION, 128, null);
                return;
            case 6:
                Response response = (Response) this.arg;
                new Exception("HTTP response code " + response.code());
                return;
            case 7:
                // An error is broadcast only when the network is available and the failure is not
                // an SSLException; in every other case the user sees the no-connection toast,
                // including SSL failures while online.
                if (MainApplication.isNetworkAvailable() && !(((IOException) this.arg) instanceof SSLException)) {
                    Exception exception = AppUtils.buildError("Leaderboard Error", ((IOException) this.arg).getMessage());
                    MainApplication.broadcastEvent(LeaderManager.LEADER_ERROR, -1, exception);
                    return;
                }
                MainApplication.showToast(0, "There Is No Internet Connection");
                return;
            case 8:
                LeaderManager leaderManager = (LeaderManager) this.arg;
                // With no selected group nothing is fetched. Otherwise the path becomes
                // resorts/<contacts id>/user_groups/<group_id>/locations.
                if (leaderManager.selectedGroup != null) {
                    String locationsPath = UrlBuilder.build("resorts/", MainApplication.storage.getContactsId(), "/user_groups/", leaderManager.selectedGroup.getString("group_id"), "/locations");
                    leaderManager.fetchResource(locationsPath);
                    return;
                }
                return;
            case 9:
                PushwooshManager pushwooshManager = (PushwooshManager) this.arg;
                Pushwoosh pushwoosh = pushwooshManager.pushwoosh;
                // Without a Pushwoosh instance the tag request is skipped; otherwise PushCallback
                // with selector 2 receives the tags.
                if (pushwoosh != null) {
                    pushwoosh.getTags(new PushCallback(pushwooshManager, 2));
                    return;
                }
                return;
            case 10:
                StravaUploader uploader = (StravaUploader) this.arg;
                // Builds a status request for the last posted upload, using its id_str and the
                // stored access token as a Bearer header.
                String statusUrl = UrlBuilder.build("https://www.strava.com/api/v3/uploads/", uploader.lastPost.getString("id_str"));
                Headers.Builder headersBuilder = new Headers.Builder();
                headersBuilder.add("Authorization", "Bearer " + uploader.tokenData.getString("access_token"));
                Headers headers = headersBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(statusUrl);
                requestBuilder.headers(headers);
                Request request = requestBuilder.build();
                // The holder tags the response with 21 and the uploader, so the reply is routed
                // back to this upload.
                TaggedHolder taggedHolder = new TaggedHolder(statusUrl, 21, uploader);
                // getClass() throws NullPointerException if networkCache is null, before the
                // static enqueue is reached.
                MainApplication.networkCache.getClass();
                NetworkCache.enqueue(request, taggedHolder);
                return;
            case 11:
                // Mirrors the leaderboard branch: an online failure that is not SSL is broadcast
                // as a Strava error, and everything else shows the no-connection toast.
                if (MainApplication.isNetworkAvailable() && !(((Exception) this.arg) instanceof SSLException)) {
                    Exception exception = AppUtils.buildError("Strava Error", ((Exception) this.arg).getMessage());
                    MainApplication.broadcastEvent(StravaUploader.stravaErrorAction, -1, exception);
                    return;
                }
                MainApplication.showToast(0, "There Is No Internet Connection");
                return;
            default:
                // Reached for any selector outside 0 to 11; it expects a ClickWrapper whose target
                // is a CalloutView, and releases its button's pressed state.
                CalloutView callout = (CalloutView) ((ClickWrapper) this.arg).target;
                callout.button.setPressed(false);
                return;
        }
    }

    /**
     * Fixes the selector to 6 and stores the response as the argument; the channel is not kept.
     */
    public SwitchTask(ResponseChannel channel, Response response) {
        this.taskId = 6;
        this.arg = response;
    }
}
