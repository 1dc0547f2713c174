package app.analytics;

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

import ui.FullScreenContent;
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
import mapping.CalloutView;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;
import androidx.fragment.app.Fragment;

/**
 * Runnable that runs one of several small jobs chosen by taskId. The type of arg must match the
 * case that taskId selects, otherwise the cast in run() throws ClassCastException. Any id outside
 * 0 to 11 falls to the default case.
 */
public final class SwitchTask implements Runnable {
    public final int taskId;
    public final Object arg;

    /**
     * Argument order is (payload, id). The second constructor below fixes the id at 6.
     */
    public SwitchTask(Object obj, int task_id) {
        this.taskId = task_id;
        this.arg = obj;
    }

    @Override
    public final void run() {
        int i = this.taskId;
        switch (i) {
            case 0:
                MeasurementService measurementService = (MeasurementService) this.arg;
                TriggerState triggerState = measurementService.trigger;
                Campaign campaign = measurementService.campaign;
                MeasurementService.prepareTrigger(triggerState);
                triggerState.prepare();
                // Only a count of exactly 1 goes on to start the work. Any other count, zero or
                // above one, just logs that the app is not eligible.
                if (triggerState.getCount() == 1) {
                    MeasurementService.prepareCampaign(campaign);
                    campaign.prepare();
                    HandlerTask handlerTask = campaign.handlerTask;
                    if (handlerTask != null) {
                        // A pending campaign task is cancelled before the new thread starts.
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
                // Checking and releasing under holder.lock stops another thread from acquiring or
                // releasing between the isHeld check and the release.
                synchronized (holder.lock) {
                    if (holder.isHeld()) {
                        Log.e("WakeLock", String.valueOf(holder.tag).concat(" ** IS FORCE-RELEASED ON TIMEOUT **"));
                        holder.release();
                        // If the lock is still held after one release, state becomes 1 and the
                        // waiters are woken.
                        if (holder.isHeld()) {
                            holder.state = 1;
                            holder.notifyWaiters();
                        }
                    }
                }
                return;
            case 2:
                final MainActivity mainActivity = (MainActivity) this.arg;
                // This block does not return, so the prompts below still run after navigation.
                if (MainApplication.isTestMode && !MainApplication.storage.summer && !AppUtils.isSameDay(null, AppPrefs.getDate("runTrackCheck"))) {
                    mainActivity.locationMode = 5;
                    AppContext.getNavigator().navigate(mainActivity, false);
                }
                // No prompt is shown unless home is visible and no tracking alert or update dialog
                // is already up.
                if (MainApplication.isCloudMode || !(mainActivity.visibleFragment() instanceof HomeViewController) || mainActivity.trackingAlert != null || mainActivity.updateShown) {
                    return;
                }
                // The prompts below run once per process: later resumes post no more start-up tasks.
                MainApplication.startupDone = true;
                int notificationStatus = AppPrefs.getIntPref("notificationStatus");
                // Prompts run in a fixed priority order: notification permission, version check,
                // background location, then season or review. Each branch that acts returns or
                // ends the run, so one run shows at most one prompt.
                if (notificationStatus != 0) {
                    Date alertDate2 = AppPrefs.getDate("notificationCheckDate");
                    Date currentDate = new Date();
                    // A missing date counts as due here and for the version check. The location,
                    // season and review checks below need a stored date first.
                    if (alertDate2 == null || alertDate2.before(currentDate)) {
                        mainActivity.requestPermission("android.permission.POST_NOTIFICATIONS");
                        // Status -1 waits 14 days before asking again; any other non-zero status
                        // waits 1 day. For example, -1 gives now + 14 * oneDayMillis.
                        int days2 = notificationStatus == -1 ? 14 : 1;
                        Date alertDate3 = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * days2);
                        AppPrefs.putDate("notificationCheckDate", alertDate3);
                        return;
                    }
                }
                Date alertDate4 = AppPrefs.getDate("versionCheckDate");
                Date currentDate2 = new Date();
                if (alertDate4 == null || alertDate4.before(currentDate2)) {
                    mainActivity.checkForUpdate(false);
                    return;
                }
                // The preference is read again here, so this prompt only runs while the status is
                // 0. A permission value other than 0 means it is not granted.
                if (AppPrefs.getIntPref("notificationStatus") == 0 && ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                    Date backgroundLocDate = AppPrefs.getDate("backGroundLocCheckDate");
                    if (backgroundLocDate != null && backgroundLocDate.before(new Date())) {
                        mainActivity.requestPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
                        Date alertDate5 = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * 10);
                        AppPrefs.putDate("backGroundLocCheckDate", alertDate5);
                        return;
                    }
                }
                ResortSeasonState resortSeasonState = MainApplication.storage;
                // The season prompt takes precedence. The review prompt is only checked when the
                // stored season already matches isInSeason().
                if (resortSeasonState.summer != resortSeasonState.isInSeason()) {
                    Date alertDate6 = AppPrefs.getDate("seasonCheckDate");
                    Date currentDate3 = new Date();
                    if (alertDate6 != null && alertDate6.before(currentDate3)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity, 2132017472);
                        // Title and message offer the opposite of the season that is currently
                        // stored. %s takes the display name.
                        String title = MainApplication.storage.summer ? "Switch to Winter Season?" : "Switch to Summer Season?";
                        String message = MainApplication.storage.summer ? "%s is set for the Summer season. Would you like it set for the Winter season?" : "%s is set for the Winter season. Would you like it set for the Summer season?";
                        builder.setIcon(2131231166);
                        AlertDialog.Builder titledBuilder = builder.setTitle(title);
                        String finalMsg = String.format(message, MainApplication.storage.getDisplayName());
                        AlertDialog.Builder alertParams = titledBuilder;
                        alertParams.setMessage(finalMsg);
                        alertParams.setIcon(2131755008);
                        titledBuilder.setPositiveButton("Yes", new ActionListener(mainActivity, 1));
                        titledBuilder.setNegativeButton("No", new AlertClickListener(13));
                        mainActivity.showAlert(builder.create(), "SeasonAlert", false, true);
                        // The next season check is 7 days later, whichever button is pressed.
                        Date alertDate7 = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * 7);
                        AppPrefs.putDate("seasonCheckDate", alertDate7);
                    }
                } else if (!AppPrefs.getBooleanPref("declinedToRate") && AppPrefs.getXmlDocument("lastReviewedDate") == null) {
                    Date reviewDate = AppPrefs.getDate("reviewCheckDate");
                    if (reviewDate != null && reviewDate.before(new Date())) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(mainActivity, 2132017472);
                        builder2.setIcon(2131231166);
                        String str = "Rate " + MainApplication.storage.getDisplayName() + "?";
                        AlertDialog.Builder builder3 = builder2.setTitle(str);
                        AlertDialog.Builder alertParams3 = builder3;
                        alertParams3.setMessage("Please consider reviewing the app.");
                        alertParams3.setIcon(2131755008);
                        builder3.setPositiveButton("Rate", new ActionListener(mainActivity, 0));
                        AlertClickListener listener2 = new AlertClickListener(20);
                        AlertDialog.Builder alertParams4 = builder3;
                        alertParams4.setNeutralButton("Later", listener2);
                        builder3.setNegativeButton("No Thanks", new AlertClickListener(19));
                        mainActivity.showAlert(builder2.create(), "ReviewAlert", false, true);
                        Date alertDate8 = new Date(System.currentTimeMillis() + MainApplication.oneDayMillis * 7);
                        AppPrefs.putDate("reviewCheckDate", alertDate8);
                    }
                }
                return;
            case 3:
                TabViewController tabViewController = (TabViewController) this.arg;
                Fragment fragSearch = tabViewController.fragmentManager.findFragmentById(2131362210);
                // Bars are reset and hidden only when the fragment found implements FullScreenContent.
                // Otherwise nothing happens.
                if (fragSearch instanceof FullScreenContent) {
                    tabViewController.tracker.hide();
                    FullScreenContent bars = (FullScreenContent) fragSearch;
                    bars.showBars(false);
                    return;
                }
                return;
            case 4:
                LinkPushPopup popupHolder = (LinkPushPopup) this.arg;
                PopupWindow popupWindow = (PopupWindow) popupHolder.popup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    // The reference is cleared after dismissal, so running this again does
                    // nothing.
                    popupHolder.popup = null;
                    return;
                }
                return;
            case 5:
                CamManager data = (CamManager) ((TaskDispatcher) this.arg).data;
                String action = CamManager.CAMS_UPDATED_ACTION;
                // The bitmap cache is emptied before the camera list is replaced. Listeners are
                // told with CAMS_UPDATED_ACTION only after setup URLs are requested.
                data.bitmapCache.evictAll();
                data.cams = data.resolvedCams;
                data.fetchSetupUrls();
                MainApplication.broadcastEvent(CamManager.CAMS_UPDATED_ACTION, 128, null);
                return;
            case 6:
                Response response = (Response) this.arg;
                new Exception("HTTP response code " + response.code());
                return;
            case 7:
                // SSL failures are reported like a missing connection. Only other errors that
                // happen while the network is up are broadcast as leaderboard errors.
                if (MainApplication.isNetworkAvailable() && !(((IOException) this.arg) instanceof SSLException)) {
                    Exception exception = AppUtils.buildError("Leaderboard Error", ((IOException) this.arg).getMessage());
                    MainApplication.broadcastEvent(LeaderManager.LEADER_ERROR, -1, exception);
                    return;
                }
                MainApplication.showToast(0, "There Is No Internet Connection");
                return;
            case 8:
                LeaderManager data2 = (LeaderManager) this.arg;
                // Without a selected group, nothing is fetched.
                if (data2.selectedGroup != null) {
                    // The path is made from the contacts id and the group_id of the selected
                    // group.
                    String buildPath = UrlBuilder.build("resorts/", MainApplication.storage.getContactsId(), "/user_groups/", data2.selectedGroup.getString("group_id"), "/locations");
                    data2.fetchResource(buildPath);
                    return;
                }
                return;
            case 9:
                PushwooshManager data3 = (PushwooshManager) this.arg;
                Pushwoosh woosh = data3.pushwoosh;
                if (woosh != null) {
                    woosh.getTags(new PushCallback(data3, 2));
                    return;
                }
                return;
            case 10:
                StravaUploader data4 = (StravaUploader) this.arg;
                // The stored id_str of the last post names the upload that is requested. The
                // stored access token is sent as a Bearer header.
                String buildUrl = UrlBuilder.build("https://www.strava.com/api/v3/uploads/", data4.lastPost.getString("id_str"));
                Headers.Builder builder5 = new Headers.Builder();
                builder5.add("Authorization", "Bearer " + data4.tokenData.getString("access_token"));
                Headers headers = builder5.build();
                Request.Builder builder6 = new Request.Builder();
                builder6.url(buildUrl);
                builder6.headers(headers);
                Request request = builder6.build();
                // Tag 21 and the uploader travel with the request to the cache queue.
                TaggedHolder taggedHolder = new TaggedHolder(buildUrl, 21, data4);
                MainApplication.networkCache.getClass();
                NetworkCache.enqueue(request, taggedHolder);
                return;
            case 11:
                // This mirrors case 7: SSL errors and no connection both show the toast, and
                // anything else is broadcast as a Strava error.
                if (MainApplication.isNetworkAvailable() && !(((Exception) this.arg) instanceof SSLException)) {
                    Exception exception2 = AppUtils.buildError("Strava Error", ((Exception) this.arg).getMessage());
                    MainApplication.broadcastEvent(StravaUploader.stravaErrorAction, -1, exception2);
                    return;
                }
                MainApplication.showToast(0, "There Is No Internet Connection");
                return;
            default:
                CalloutView butColorHandler = (CalloutView) ((ClickWrapper) this.arg).target;
                // Clears the pressed look on the callout's button.
                butColorHandler.button.setPressed(false);
                return;
        }
    }

    public SwitchTask(ResponseChannel channel, Response response) {
        this.taskId = 6;
        this.arg = response;
    }
}
