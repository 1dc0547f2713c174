package app;

import java.util.Date;

import app.core2.MainApplication;
import plist.DictionaryList;

/**
 * A list fetched from the app server (DispatchTask type 10 stores each reply and announces it).
 */
public final class RemoteListStore {
    public static final String changeEvent = MainApplication.resourcePackage + ".remoteListUpdated";

    public DictionaryList items;
    public Date lastUpdated;
}
