/*
 * Handles a dialog button tied to one Dictionary entry, reading "number" for kind 0 and "package"
 * for any other kind.
 */
package app.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.core2.MainApplication;
import plist.Dictionary;

// Kind 0 dials the emergency contact (tablets only close the alert); kind 1 opens the store page of a link's app.
public final class DictionaryClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Dictionary dictionary;
    public final int kind;

    public DictionaryClickListener(MainActivity activity, Dictionary dictionary, int kind) {
        this.activity = activity;
        this.dictionary = dictionary;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            if (MainApplication.isTablet) return;
            // ACTION_DIAL only fills in the dialer and places no call itself.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dictionary.getString("number"))));
            return;
        }
        Intent store = new Intent(Intent.ACTION_VIEW);
        store.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + dictionary.getString("package")));
        // setPackage limits the intent to the Play Store app; when that app is absent,
        // startActivity throws ActivityNotFoundException.
        store.setPackage("com.android.vending");
        activity.startActivity(store);
    }
}
