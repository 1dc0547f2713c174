/*
 * Moves day-log plist files between the app's logs folder and the Drive app-data folder, one name
 * at a time, then hands control back to the main thread. The owner supplies the Drive client and
 * the name-to-id map from its last listing. The driveStore.active flag stays set from the first
 * transfer until the posted main-thread step clears it. After that step, an upload asks for a new
 * listing and a download reloads the device registry.
 */
package app.core2;

import android.os.Handler;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.model.File;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

// Runs on CloudSync.executor: kind 0 uploads the named local logs to Drive, kind 1 downloads the named
// Drive logs. The end is reported on the main thread.
public final class DriveSyncTask implements Runnable {
    public final CloudSync owner;
    /**
     * A raw list whose items must be Strings, since run casts each one.
     */
    public final ArrayList names;
    public final Handler handler;
    public final int kind;

    public DriveSyncTask(CloudSync owner, ArrayList names, Handler handler, int kind) {
        this.owner = owner;
        this.names = names;
        this.handler = handler;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Set before any transfer and cleared only in the posted step, so the flag stays true for
        // the whole run even when every file fails.
        CloudSync.driveStore.active = true;
        for (Object item : names) {
            String name = (String) item;
            java.io.File local = DriveFileUtils.logFile(name);
            try {
                // Any kind other than 0 is treated as a download.
                if (kind == 0) {
                    FileContent content = new FileContent("application/xml", local);
                    String id = owner.fileIds.get(name);
                    // A name missing from fileIds has no Drive copy yet, so a new file is created
                    // under appDataFolder; otherwise the existing file's content is replaced by
                    // id. The id returned by create is not kept here, so fileIds learns it only
                    // from the later refresh.
                    if (id == null) {
                        File file = new File();
                        file.setName(name);
                        file.setParents(Collections.singletonList("appDataFolder"));
                        owner.drive.files().create(file, content).setFields("id").execute();
                    } else {
                        owner.drive.files().update(id, new File(), content).execute();
                    }
                } else {
                    // Try-with-resources closes the local stream even when the download throws.
                    try (OutputStream out = new FileOutputStream(local)) {
                        owner.drive.files().get(owner.fileIds.get(name)).executeMediaAndDownloadTo(out);
                    }
                }
            } catch (Exception e) {
                // A failed file is only printed and the loop goes on, so the rest are still
                // transferred and the end step still runs.
                e.printStackTrace();
            }
        }
        // Posted through the handler so the flag, the spinner and the follow-up calls run on the
        // main thread, once every name has been tried.
        handler.post(() -> {
            CloudSync.driveStore.active = false;
            MainApplication.showSpinner((String) null);
            if (kind == 0) {
                // uploaded: the next listing only fetches what is missing here
                MainApplication.uploadPending = false;
                owner.refresh();
            } else {
                DeviceRegistry.getInstance().reload();
            }
        });
    }
}
