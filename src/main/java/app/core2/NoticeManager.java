package app.core2;

import android.content.IntentFilter;

import app.receiver.AppBroadcastReceiver;
import plist.Dictionary;

/**
 * The Home banner ("tile") and popup notices, checked at most hourly on foreground and network-on.
 * Both are kept in prefs, so the last notices show while offline.
 */
public final class NoticeManager {
    public static NoticeManager instance = null;

    public final String urlFormat = "https://functions.skiapp.example/getNotices?resortId=%s";

    public boolean isChecking;
    public Dictionary bannerNotice;
    public Dictionary popupNotice;

    public NoticeManager() {
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 16);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".networkOn");
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);

        // The tile is stored as JSON, the popup as an XML plist.
        String tile = AppPrefs.getString("tileDictionary");
        if (tile != null) bannerNotice = (Dictionary) AppUtils.parse(tile);
        popupNotice = (Dictionary) AppPrefs.getXmlDocument("popupDictionary");
    }

    public static NoticeManager getInstance() {
        if (instance == null)
            instance = new NoticeManager();
        return instance;
    }

    public boolean hasPopupNotice() {
        return popupNotice != null;
    }
}
