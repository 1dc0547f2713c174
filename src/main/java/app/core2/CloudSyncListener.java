/*
 * Routes the success result of a cloud sync task by the action code given at construction. A file
 * listing (code 0) refills the owner's name and id tables and, depending on
 * MainApplication.uploadPending or CloudSync.ready, hands a list of names and a main-looper
 * Handler to a DriveSyncTask on the owner's executor. Codes 1 and 3 just call refresh(), code 2
 * turns cloud mode on before refreshing, and any other code stores a sign-in account and calls
 * onAccountReady().
 */
package app.core2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executor;

// Success listener for several cloud sync tasks; the action code selects the task
public final class CloudSyncListener implements OnSuccessListener {

	/**
	 * Fixed at construction; each listener handles one kind of result, so the Object passed to
	 * onSuccess must be the type its branch casts to.
	 */
	public final int action;
	public final CloudSync owner;

	public CloudSyncListener(CloudSync cloudSync, int code) {
		action = code;
		owner = cloudSync;
	}

	@Override
	public void onSuccess(Object result) {
		switch (action) {
			case 0: {
				FileList fileList = (FileList) result;
				Executor executor = owner.executor;
				final ArrayList fileNames = (ArrayList) owner.fileNames;
				fileNames.clear();
				owner.fileIds.clear();
				for (File file : fileList.getFiles()) {
					// Names that parseFileDate rejects are left out of both fileNames and fileIds.
					if ( DriveFileUtils.parseFileDate(file.getName()) == null )
						continue;
					fileNames.add( file.getName() );
					owner.fileIds.put( file.getName(), file.getId() );
				}
				owner.lastUpdate = new Date();

				// uploadPending is checked first, so when both flags are set only this branch
				// runs.
				if ( MainApplication.uploadPending ) {
					Handler handler = new Handler( Looper.getMainLooper() );
					final ArrayList updateList = DriveFileUtils.getLoggedNames();
					final String currentLog = DriveFileUtils.currentLogName( new Date() );

					MainApplication.showSpinner("Updating Tracking Logs…");
					// drop logs already in the cloud, except the current one
					for ( Object name : fileNames ) {
						String fileName = (String) name;
						// Example: cloud A, B; local A, C, D; current log C: the list passed on is
						// C, D.
						int ndx = updateList.indexOf(fileName);
						if ( ndx >= 0 && !fileName.equals(currentLog) )
							updateList.remove(ndx);
					}
					executor.execute( new DriveSyncTask(owner, updateList, handler, 0) );
				} else if ( CloudSync.ready ) {
					Handler handler = new Handler( Looper.getMainLooper() );
					ArrayList downloadList = new ArrayList( fileNames.size() ), logged = DriveFileUtils.getLoggedNames();

					MainApplication.showSpinner("Updating Tracking Logs…");
					for ( Object name : fileNames ) {
						String fileName = (String) name;
						if ( ! logged.contains(fileName) )
							downloadList.add(fileName);
					}
					executor.execute( new DriveSyncTask(owner, downloadList, handler, 1) );
				}
				break;
			}
			case 2: {
				FileList fileList = (FileList) result;
				MainApplication.currentState = CloudSync.driveStore;
				AppPrefs.prefs.edit().putString("pref_useCloud", Integer.toString(1)).apply();
				// These flags are set before refresh(), so the listing it starts uploads the local
				// logs.
				CloudSync.ready = true;
				MainApplication.uploadPending = true;
				owner.refresh();
				owner.loaded = true;
				break;
			}
			case 1:
			case 3: {
				owner.refresh();
				break;
			}
			default:
				GoogleSignInAccount account = (GoogleSignInAccount) result;
				owner.account = account;
				owner.onAccountReady();
		}
	}
}
