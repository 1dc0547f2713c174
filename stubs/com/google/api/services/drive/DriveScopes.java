// Stand-in for the Google Drive API (see Drive.java): the scope of the app's own data folder.
package com.google.api.services.drive;

public final class DriveScopes {
    public static final String DRIVE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";
}
