package app.core2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.core.CodedListener;

// Google Drive storage of the tracking logs: the day-log files sit in the app's Drive data folder.
public final class CloudSync {
    public static CloudSync instance;

    // Drive is signed in and listed
    public static boolean ready;

    // The Drive log store; leaving it stops the syncing.
    public static CloudState driveStore = new CloudState() {
        @Override
        public void stop() {
            super.stop();
            ready = false;
            MainApplication.uploadPending = false;
        }
    };

    public final Executor executor = Executors.newSingleThreadExecutor();
    // log names on Drive and their file ids
    public final ArrayList<String> fileNames = new ArrayList<>();
    public final Map<String, String> fileIds = new HashMap<>();
    public Date lastUpdate;
    public boolean loaded;
    public GoogleSignInAccount account;
    public Drive drive;
    public final GoogleSignInClient signInClient;

    public CloudSync() {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_APPDATA))
                .build();
        signInClient = GoogleSignIn.getClient(MainApplication.appContext, options);
    }

    public static CloudSync getInstance() {
        if (instance == null)
            instance = new CloudSync();
        return instance;
    }

    // With an account that may use Drive the logs are synced; otherwise Google sign-in is shown (result 103).
    public void connect() {
        GoogleSignInAccount last = GoogleSignIn.getLastSignedInAccount(MainApplication.appContext);
        if (last != null && GoogleSignIn.hasPermissions(last, new Scope(DriveScopes.DRIVE_APPDATA))) {
            account = last;
            onAccountReady();
        } else if (MainApplication.currentActivity != null) {
            MainApplication.currentActivity.startActivityForResult(signInClient.getSignInIntent(), 103);
        }
    }

    // Builds the Drive service; the first listing makes Drive the log store. A missing Drive consent
    // is asked for (result 104), any other failure leaves the logs local.
    public void onAccountReady() {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                MainApplication.appContext, Collections.singleton(DriveScopes.DRIVE_APPDATA));
        credential.setSelectedAccount(account.getAccount());
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(MainApplication.appName)
                .build();
        Tasks.call(executor, () -> drive.files().list().setSpaces("appDataFolder").setFields("files(id, name)").execute())
                .addOnSuccessListener(new CloudSyncListener(this, 2))
                .addOnFailureListener(e -> {
                    if (e instanceof UserRecoverableAuthIOException && MainApplication.currentActivity != null)
                        MainApplication.currentActivity.startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 104);
                    else
                        new CodedListener(this, 15).onFailure(e);
                });
    }

    // Lists the Drive logs again; CloudSyncListener 0 then uploads or downloads what differs.
    public void refresh() {
        Tasks.call(executor, () -> drive.files().list().setSpaces("appDataFolder").setFields("files(id, name)").execute())
                .addOnSuccessListener(new CloudSyncListener(this, 0));
    }
}
