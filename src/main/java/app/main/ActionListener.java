package app.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.welriria.apis.SettingsFragment;

import java.util.Date;

import app.core2.AppPrefs;
import app.core2.MainApplication;
import plist.ConfigDate;

// Start-up prompt buttons: kind 0 rates the app, kind 1 switches the season.
public final class ActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public ActionListener(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            // Stored as a plist document, the form SwitchTask reads back with getXmlDocument.
            AppPrefs.putXml("lastReviewedDate", new ConfigDate(new Date()));
            Intent rate = new Intent(Intent.ACTION_VIEW);
            rate.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + MainApplication.resourcePackage));
            rate.setPackage("com.android.vending");
            activity.startActivity(rate);
            return;
        }
        // The activity's receiver resets the session and recreates the screens for the new season.
        AppPrefs.putString("pref_season", AppPrefs.getStringFlag("pref_season") ? "0" : "1");
        MainApplication.sendEvent(SettingsFragment.settingsChangedAction);
    }
}
