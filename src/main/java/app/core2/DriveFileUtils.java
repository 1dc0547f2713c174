package app.core2;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// Day-log file names ("Tracks-2024-02-03.plist", the same on the device and on Drive) and the Drive connection.
public final class DriveFileUtils {
    public static DriveFileUtils instance = new DriveFileUtils();

    // The log of a day, a plist file in the app's "logs" folder.
    public static File logFile(String logName) {
        File dir = new File(MainApplication.appContext.getFilesDir(), "logs");
        dir.mkdirs();
        return new File(dir, logName);
    }

    // null when the name is not a log-file name
    public static Date parseFileDate(String fileName) {
        if (fileName == null || !fileName.startsWith("Tracks-") || !fileName.endsWith(".plist"))
            return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(7);
        Date date = format.parse(fileName, position);
        return position.getIndex() == fileName.length() - 6 ? date : null;
    }

    public static String currentLogName(Date date) {
        return "Tracks-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + ".plist";
    }

    // Names of the day logs kept on this device.
    public static ArrayList<String> getLoggedNames() {
        ArrayList<String> names = new ArrayList<>();
        String[] files = logFile("").list();
        if (files != null)
            for (String name : files)
                if (parseFileDate(name) != null)
                    names.add(name);
        return names;
    }

    // Cloud mode: Drive is reached with the Google account already signed in on this device.
    public static void connect() throws Exception {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MainApplication.appContext);
        if (account == null)
            throw new Exception("No Google account is signed in");
        CloudSync cloud = CloudSync.getInstance();
        cloud.account = account;
        cloud.onAccountReady();
    }

    // After a season reset the Drive listing is read again.
    public void reset() {
        CloudSync cloud = CloudSync.instance;
        if (cloud != null) {
            cloud.fileNames.clear();
            cloud.fileIds.clear();
            cloud.lastUpdate = null;
            if (CloudSync.ready)
                cloud.refresh();
        }
    }
}
