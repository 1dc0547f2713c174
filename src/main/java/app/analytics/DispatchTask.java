/*
 * Runs one deferred action chosen by the integer type, casting the generic target and payload
 * fields to whatever that branch expects. One Runnable class therefore serves upload queues, job
 * completion, serial executors, HTTP callback delivery, notice and account refreshes, Strava token
 * and upload handling, and loader results. The caller picks the type at construction and hands the
 * object to some executor or handler, and run() does all the work on whichever thread executes it.
 * A type that does not match its target and payload fails with ClassCastException at run time. Any
 * type outside 0 to 12 is treated as a loader completion.
 */
package app.analytics;

import android.app.job.JobParameters;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import app.core2.AccountManager;
import app.core2.AppPrefs;
import app.core2.NoticeManager;
import app.core2.MainApplication;
import app.core2.NetworkCache;
import app.core2.ContactActions;
import app.RemoteListStore;
import app.core2.RequestCallback;
import app.core2.StravaUploader;
import plist.Dictionary;
import okhttp3.Response;
import app.support.TaggedHolder;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 12 have their own cases, and every other value
     * falls to the loader-completion branch.
     */
    public final int type;
    /**
     * Object the action operates on or delivers; its runtime class depends on type, for example an
     * UploadQueue for type 0 or a response Dictionary for type 8.
     */
    public final Object target;
    /**
     * Companion object for the action, such as the Runnable to queue for type 0 or the dispatcher
     * or callback wrapper that receives the result.
     */
    public final Object payload;


    public DispatchTask(Object target, Object payload, int type) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Builds a type 0 task that appends task to queue's pending list when run.
     */
    public DispatchTask(app.core.TaskDispatcher dispatcher, UploadQueue queue, Runnable task) {
        this.type = 0;
        this.target = queue;
        this.payload = task;
    }

    // Same as the three-argument form, but takes the payload first.
    public DispatchTask(Object payload, Object target, int type, boolean payloadFirst) {
        this.type = type;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Type 0: on the worker thread, appends the runnable to the queue's lazily created
                // pending list, then lets the queue drain it.
                UploadQueue queue = (UploadQueue) this.target;
                queue.checkReady();
                Runnable task = (Runnable) this.payload;
                queue.getScheduler().checkOnWorkerThread();
                if (queue.pendingTasks == null) {
                    queue.pendingTasks = new ArrayList();
                }
                queue.pendingTasks.add(task);
                queue.processPendingTasks();
                return;
            case 1:
                app.core.TaskDispatcher dispatcher = (app.core.TaskDispatcher) this.target;
                JobParameters params = (JobParameters) this.payload;
                // Type 1: logs, then reports the job's parameters back through the dispatcher's
                // JobCallbacks so the job can finish.
                Log.v("FA", "[sgtm] AppMeasurementJobService processed last Scion upload request.");
                ((JobCallbacks) dispatcher.data).finishJob(params);
                return;
            case 2:
                // Type 2: the executor's next task is scheduled under its lock whether the payload
                // returns or throws, so a failing task does not stall the serial chain; the
                // throwable is rethrown after scheduling.
                try {
                    ((Runnable) this.payload).run();
                } catch (Throwable th) {
                    synchronized (((concurrent.SerialExecutor) this.target).lock) {
                        concurrent.SerialExecutor executor = (concurrent.SerialExecutor) this.target;
                        executor.scheduleNext();
                    }
                    throw th;
                }
                synchronized (((concurrent.SerialExecutor) this.target).lock) {
                    concurrent.SerialExecutor executor = (concurrent.SerialExecutor) this.target;
                    executor.scheduleNext();
                }
                return;
            case 3:
                ((ContactActions) ((app.core.TaskDispatcher) this.payload).data).rootDictionary = (Dictionary) this.target;
                MainApplication.sendEvent(ContactActions.GROUPS_CHANGED_ACTION);
                return;
            case 4:
                ((http.HttpCallback) ((handlers.ResultCallbackImpl) this.payload).callback).onFailure((IOException) this.target);
                return;
            case 5:
                ((http.HttpCallback) ((handlers.ResultCallbackImpl) this.payload).callback).onHttpError(((Response) this.target).code());
                return;
            case 6:
                http.HttpCallback handler = (http.HttpCallback) ((handlers.ResultCallbackImpl) this.payload).callback;
                // Type 6: an exception thrown by onSuccess is passed to the same callback's
                // onFailure instead of escaping run().
                try {
                    handler.onSuccess(this.target);
                    return;
                } catch (Exception e) {
                    handler.onFailure(e);
                    return;
                }
            case 7:
                ((http.HttpCallback) ((handlers.ResultCallbackImpl) this.payload).callback).onFailure((Exception) this.target);
                return;
            case 8:
                NoticeManager noticeManager = (NoticeManager) ((app.core.TaskDispatcher) this.payload).data;
                Dictionary response = (Dictionary) this.target;
                // Type 8: a null response leaves both notices untouched and sends no event.
                if (response != null) {
                    Dictionary tileDictionary = (Dictionary) response.get("tileDictionary");
                    // The banner changes only when the new tile differs from the stored one or a
                    // stored one disappears; two identical tiles in a row skip both the save and
                    // the .tileMessageUpdated event.
                    if (tileDictionary != null && !tileDictionary.equals(noticeManager.bannerNotice)
                            || tileDictionary == null && noticeManager.bannerNotice != null) {
                        noticeManager.bannerNotice = tileDictionary;
                        if (tileDictionary != null) {
                            AppPrefs.putString("tileDictionary", tileDictionary.toJson());
                        } else {
                            AppPrefs.remove("tileDictionary");
                        }
                        MainApplication.sendEvent(".tileMessageUpdated");
                    }
                    // The popup is replaced on every non-null response, even by null, and
                    // .popupMessageUpdated is sent each time.
                    Dictionary popupDictionary = (Dictionary) response.get("popupDictionary");
                    noticeManager.popupNotice = popupDictionary;
                    if (popupDictionary != null) {
                        String imageUrl = popupDictionary.getString("imageUrl");
                        NetworkCache networkCache = MainApplication.networkCache;
                        // Starts fetching the popup image with a type 3 RequestCallback on the
                        // notice manager, then saves the popup under popupDictionary.
                        RequestCallback request = new RequestCallback(noticeManager, 3);
                        networkCache.getClass();
                        NetworkCache.fetchUrl(imageUrl, request);
                        AppPrefs.putXml("popupDictionary", noticeManager.popupNotice);
                    } else {
                        AppPrefs.remove("popupDictionary");
                    }
                    MainApplication.sendEvent(".popupMessageUpdated");
                    return;
                }
                return;
            case 9:
                Dictionary dictionary = ((AccountManager) this.payload).profile;
                FirebaseAuth auth = (FirebaseAuth) this.target;
                // Type 9: the profile fields are filled only when a user is signed in, but the
                // change event is sent either way.
                if (auth.getCurrentUser() != null) {
                    dictionary.put(auth.getCurrentUser().getEmail(), "email_address");
                    dictionary.put(auth.getCurrentUser().getDisplayName(), "display_name");
                }
                MainApplication.sendEvent(AccountManager.ACTION_CHANGED);
                return;
            case 10:
                TaggedHolder fetchRequest = (TaggedHolder) this.payload;
                ((RemoteListStore) fetchRequest.secondary).items = (plist.DictionaryList) this.target;
                MainApplication.sendEvent(RemoteListStore.changeEvent);
                ((RemoteListStore) fetchRequest.secondary).lastUpdated = new Date();
                return;
            case 11:
                TaggedHolder statusRequest = (TaggedHolder) this.payload;
                // Type 11 handles upload status polls only. While the status says the activity is
                // processing, the spinner stays up and a type 10 SwitchTask is posted to poll
                // again after 4000 ms. Any other status hides the spinner, and only the ready
                // message shows a toast.
                if (((String) statusRequest.primary).contains("uploads")) {
                    String message = ((Dictionary) this.target).getString("status");
                    if ("Your activity is still being processed.".equals(message)) {
                        StravaUploader uploader = (StravaUploader) statusRequest.secondary;
                        MainApplication.showSpinner("");
                        MainApplication.mainHandler.postDelayed(new SwitchTask(uploader, 10), 4000);
                        return;
                    }
                    MainApplication.showSpinner((String) null);
                    if ("Your activity is ready.".equals(message)) {
                        Toast.makeText(MainApplication.appContext, "Strava Activity Posted", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    return;
                }
                return;
            case 12:
                Dictionary parsedResponse = (Dictionary) this.target;
                LinkedHashMap responseMap = parsedResponse.map;
                TaggedHolder apiRequest = (TaggedHolder) this.payload;
                StravaUploader uploader = (StravaUploader) apiRequest.secondary;
                String path = (String) apiRequest.primary;
                // Type 12: any path containing token, including refresh_token, stores credentials.
                // A refresh merges the new keys into the existing tokenData, so fields missing
                // from the refresh response are kept, while a new grant replaces tokenData
                // entirely.
                if (path.contains("token")) {
                    if (path.contains("refresh_token")) {
                        uploader.tokenData.putAll(responseMap);
                    } else {
                        uploader.tokenData = parsedResponse;
                    }
                    // A pending upload is posted once the token is stored, then cleared so a later
                    // token response does not post it again.
                    Dictionary upload = uploader.pendingUpload;
                    if (upload != null) {
                        uploader.postToStrava(upload);
                        uploader.pendingUpload = null;
                    }
                    AppPrefs.putXml("stravaData", uploader.tokenData);
                    MainApplication.sendEvent(StravaUploader.stravaAuthorizedAction);
                } else if (path.contains("uploads")) {
                    // An upload response is merged into lastPost and saved, then status polling
                    // starts after 4000 ms through the same type 10 SwitchTask used by type 11.
                    uploader.lastPost.putAll(responseMap);
                    AppPrefs.putXml("stravaLastPost", uploader.lastPost);
                    MainApplication.showSpinner("");
                    MainApplication.mainHandler.postDelayed(new SwitchTask(uploader, 10), 4000);
                }
                return;
            default:
                // Any other type delivers a loader result, and every path ends by marking the task
                // finished with status 3.
                loader.LoadTask loadTask = (loader.LoadTask) this.payload;
                Object result = this.target;
                // A cancelled task never publishes its result; if it was the task being cancelled,
                // the loader clears that slot and starts whatever task was waiting.
                if (loadTask.cancelled.get()) {
                    support.TaskLoader taskLoader = loadTask.owner;
                    if (taskLoader.cancellingTask == loadTask) {
                        taskLoader.cancellingTask = null;
                        taskLoader.executePendingTask();
                    }
                } else {
                    support.TaskLoader taskLoader = loadTask.owner;
                    // A task that is no longer current is superseded and handled like a cancelled
                    // one.
                    if (taskLoader.currentTask != loadTask) {
                        if (taskLoader.cancellingTask == loadTask) {
                            taskLoader.cancellingTask = null;
                            taskLoader.executePendingTask();
                        }
                    } else if (!taskLoader.abandoned) {
                        taskLoader.currentTask = null;
                        androidx.lifecycle.MutableLiveData liveData = taskLoader.liveData;
                        if (liveData != null) {
                            // LiveData.setValue may only be called on the main thread, so other
                            // threads use postValue, which delivers the value later on the main
                            // thread.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                liveData.setValue(result);
                            } else {
                                liveData.postValue(result);
                            }
                        }
                    }
                }
                loadTask.status = 3;
                return;
        }
    }
}
