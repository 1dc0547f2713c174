/*
 * Robolectric tests of syncing the tracking day logs between the device and the account's Google
 * Drive app data folder. Each test resets the cloud singletons and flags, launches the app, turns
 * cloud storage on as the settings row would and, when the app asks, answers the sign-in screen.
 * Helpers write local logs as plist XML through DriveFileUtils. They read or seed the remote side
 * with a separate Drive client for the same account. This lets each test compare both sides once
 * the app's drive store is no longer active.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import app.core2.AppPrefs;
import app.core2.CloudState;
import app.core2.CloudSync;
import app.core2.DriveFileUtils;
import app.core2.MainApplication;
import app.core2.RetryScheduler;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.welriria.activity.TabViewController;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;
import server.StandInServer;

/**
 * Cloud storage of the tracking logs in Google Drive. The settings row (pref_useCloud) is not in this branch: cloud
 * storage is turned on the way that row turns it on, through MainApplication.setUseCloud.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private StandInServer server;
    private TabViewController app;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        // These statics outlive a test in the same JVM. They are cleared before the launch so the
        // app starts with no sign-in, sync or pending upload left from an earlier test.
        CloudSync.instance = null;
        CloudSync.ready = false;
        CloudState.instance = null;
        RetryScheduler.instance = null;
        MainApplication.currentState = null;
        MainApplication.uploadPending = false;
        app = Harness.launch().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the settings row does when the user picks Google Drive. */
    private void turnOnCloudStorage() {
        AppPrefs.prefs.edit().putString("pref_useCloud", "1").commit();
        // The pending-upload flag and the first-run preference are set before setUseCloud(1), so
        // the call sees them as the settings row leaves them.
        MainApplication.uploadPending = true;
        AppPrefs.putBoolean("cloudFirstRun", true);
        MainApplication.setUseCloud(1);
        Harness.pump(200);
    }

    /** The Google sign-in screen: the user picks the account, or backs out (email null). */
    private void signInScreen(String email) {
        // Takes the activity that the app started for a result. The assertion fixes the request
        // code the app uses for sign-in.
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(103, screen.requestCode);
        // Backing out returns no intent with RESULT_CANCELED. Picking an account returns a copy of
        // the started intent that carries the account name.
        Intent result = email == null ? null : new Intent(screen.intent).putExtra(AccountManager.KEY_ACCOUNT_NAME, email);
        shadowOf(app).receiveResult(screen.intent, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        Harness.pump(200);
    }

    /** A day log saved on this device, as the tracking engine saves it. */
    private String localLog(Date day, String note) throws Exception {
        // The file name is derived from the day, so dates that give the same name share one file,
        // and a second write replaces the first.
        String name = DriveFileUtils.currentLogName(day);
        Files.write(DriveFileUtils.logFile(name).toPath(), logText(day, note).getBytes(StandardCharsets.UTF_8));
        return name;
    }

    private static String logText(Date day, String note) {
        // A log with its date, empty runs and points lists, and a note. The note is what tests
        // look for to tell which copy of a log ended up where.
        Dictionary log = new Dictionary();
        log.put(new ConfigDate(day), "logDate");
        log.put("logRuns", new DictionaryList(0));
        log.put("logPoints", new DictionaryList(0));
        log.put(note, "logNote");
        return log.toXml();
    }

    /** The account's Drive, as another device signed in with it sees it. */
    private static Drive drive(String email) {
        // Limited to the app data scope, this client sees the same folder the app syncs while
        // staying separate from the app's own client.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                MainApplication.appContext, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(new Account(email, "com.google"));
        return new Drive.Builder(null, null, credential).build();
    }

    private static void upload(Drive drive, String name, String text) throws Exception {
        File file = new File().setName(name).setParents(Collections.singletonList("appDataFolder"));
        drive.files().create(file, new ByteArrayContent("application/xml", text.getBytes(StandardCharsets.UTF_8))).execute();
    }

    /** Name to text of the logs in the account's app data folder. */
    private static Map<String, String> remoteLogs(Drive drive) throws Exception {
        Map<String, String> logs = new HashMap<>();
        // Lists the app data folder and downloads each file. If two files share a name, the map
        // keeps only the one listed later.
        for (File file : drive.files().list().setSpaces("appDataFolder").execute().getFiles()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            drive.files().get(file.getId()).executeMediaAndDownloadTo(out);
            logs.put(file.getName(), out.toString(StandardCharsets.UTF_8));
        }
        return logs;
    }

    private String localText(String name) throws Exception {
        java.io.File file = DriveFileUtils.logFile(name);
        // Returns null, not empty text, when no local file has that name.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Test
    public void turningOnCloudStorageUploadsAndDownloadsTheMissingLogs() throws Exception {
        Drive drive = drive("skier@example.com");
        // One log exists only remotely and one exists only locally, so the sync must move each of
        // them across.
        String remoteOnly = DriveFileUtils.currentLogName(new Date(1707500000000L));
        upload(drive, remoteOnly, logText(new Date(1707500000000L), "elsewhere"));
        String localOnly = localLog(new Date(1707000000000L), "here");

        turnOnCloudStorage();
        signInScreen("skier@example.com");
        // Sync counts as finished once the remote-only log is on disk and the drive store is no
        // longer active.
        Harness.pumpUntil(() -> DriveFileUtils.logFile(remoteOnly).exists() && !CloudSync.driveStore.active);

        assertEquals(localText(localOnly), remoteLogs(drive).get(localOnly));
        assertEquals(remoteLogs(drive).get(remoteOnly), localText(remoteOnly));
        // After a successful sign-in, the drive store is the app's current state and the
        // preference stays "1".
        assertSame(CloudSync.driveStore, MainApplication.currentState);
        assertEquals("1", AppPrefs.getString("pref_useCloud"));
    }

    @Test
    public void aFailedSignInKeepsTheLogsOnTheDevice() throws Exception {
        turnOnCloudStorage();
        signInScreen(null);

        Dialog alert = ShadowDialog.getLatestDialog();
        String texts = String.join(" | ", Harness.texts(alert.getWindow().getDecorView()));
        assertTrue(texts.contains("Unable to Connect with Google Drive"));
        assertTrue(texts.contains("Logs will be stored locally."));
        // A cancelled sign-in sets the preference back to "0", makes the local cloud state current
        // and leaves sync not ready.
        assertEquals("0", AppPrefs.getString("pref_useCloud"));
        assertSame(CloudState.instance, MainApplication.currentState);
        assertFalse(CloudSync.ready);
    }

    // --- the sync rules

    @Test
    public void aSignedInAccountSyncsWithoutTheSignInScreenAndOnlyTodaysLogIsUploadedAgain() throws Exception {
        // Completing a sign-in before cloud storage is turned on leaves a signed-in account, so
        // turning it on must start no sign-in screen.
        Intent chosen = CloudSync.getInstance().signInClient.getSignInIntent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "rider@example.com");
        GoogleSignIn.getSignedInAccountFromIntent(chosen);
        Drive drive = drive("rider@example.com");
        String today = DriveFileUtils.currentLogName(new Date());
        String older = DriveFileUtils.currentLogName(new Date(1707000000000L));
        // Both days exist on both sides with different texts. Today's local log must replace the
        // remote copy, while the older day stays as it is on each side.
        upload(drive, today, "morning");
        upload(drive, older, "older");
        localLog(new Date(), "afternoon");
        localLog(new Date(1707000000000L), "changed here");

        turnOnCloudStorage();
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        // remoteLogs can throw, and get(today) is null until the upload lands, which makes
        // contains throw. Any exception therefore counts as not yet done.
        Harness.pumpUntil(() -> {
            try {
                return remoteLogs(drive).get(today).contains("afternoon") && !CloudSync.driveStore.active;
            } catch (Exception e) {
                return false;
            }
        });

        assertEquals(localText(today), remoteLogs(drive).get(today));
        assertEquals("older", remoteLogs(drive).get(older));
        assertTrue(localText(older).contains("changed here"));
        assertTrue(CloudSync.ready);
    }
}
