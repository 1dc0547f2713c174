/*
 * Loads the webcam setup from a bundled plist and keeps the camera list, feed URL and bitmap cache
 * that the rest of the app reads by camera index. reload picks the summer plist when the season is
 * summer. It then chooses the camera list source, starts setup-URL requests, clears cached images
 * and asks for a fresh feed. getCamImage serves cached bitmaps while they are fresh and otherwise
 * starts fetchCamImage, whose callback receives the index and item. parseCamsData turns a
 * downloaded feed, either plist or XML, into entries appended to resolvedCams.
 */
package app.core2;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import app.core.TaskDispatcher;
import app.receiver.AppBroadcastReceiver;

import util.UrlBuilder;

import java.io.File;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import okhttp3.Request;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

public final class CamManager {
    /**
     * Singleton created on the first getInstance call; that call also registers the broadcast
     * receiver and runs reload.
     */
    public static CamManager instance = null;

    public final ImageCache bitmapCache = new ImageCache(20);

    public Dictionary camsRoot;

    public String feedUrl;

    /**
     * Set before a feed request is queued; fetchCamsFeed refuses to start another request while it
     * is true.
     */
    public boolean fetching;
    /**
     * Time the cached CamsList.plist was last written; fetchCamsFeed sends the stored ETag only
     * when this is non-null.
     */
    public Date lastModified;

    public static final String CAMS_UPDATED_ACTION = MainApplication.resourcePackage + ".camsUpdated";
    public static final String CAM_UPDATED_ACTION = MainApplication.resourcePackage + ".camUpdated";

    public DictionaryList cams;
    /**
     * Receives the cameras converted by parseCamsData; nothing in this class creates the list.
     */
    public DictionaryList resolvedCams;

    public CamManager() {
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 8);
        IntentFilter intentFilter = new IntentFilter(".appToForeground");
        intentFilter.addAction(".switchSeason");
        intentFilter.addAction(".networkOn");
        MainApplication.localBroadcaster.registerReceiver(appReceiver, intentFilter);
        // reload clears lastModified, so the file time is read after it; doing this before reload
        // would lose it.
        reload();

        File file = new File(MainApplication.storageDir, "CamsList.plist");
        if (file.exists()) {
            lastModified = new Date(file.lastModified());
        }
    }

    public static CamManager getInstance() {
        if (instance == null)
            instance = new CamManager();
        return instance;
    }

    public final void reload() {
        lastModified = null;

        // If neither plist loads, camsRoot becomes null and cams, feedUrl and the cache keep their
        // previous state with no fetch.
        Dictionary plist = null;
        if (MainApplication.storage.summer) plist = (Dictionary) AppUtils.loadPlist(null, "Cams_summer");
        if (plist == null) plist = (Dictionary) AppUtils.loadPlist(null, "Cams");
        camsRoot = plist;

        if (plist != null) {
            final DictionaryList urls = (DictionaryList) plist.get("urls");
            // With a "urls" entry the cameras come from the downloaded cache and a feed; without
            // it, the static "cams" list is used and feedUrl is left as it was.
            if (urls != null) {
                if (urls.items.size() > 0)
                    feedUrl = ((Dictionary) urls.get(0)).getString("url");
                else {
                    feedUrl = UrlBuilder.build("https://webcams.example/getWebcamFeed?resortId=", MainApplication.storage.getContactsId());
                }

                cams = (DictionaryList) AppUtils.loadPlist(MainApplication.storageDir, "CamsList.plist");
                // An empty list keeps the later size checks and loops working on first run, before
                // any feed has been saved.
                if (cams == null) cams = new DictionaryList(new ConfigValue[0]);
            } else {
                cams = (DictionaryList) camsRoot.get("cams");
            }

            fetchSetupUrls();

            // Cache keys are built from the index, so old bitmaps would show under the wrong
            // camera once the list changes.
            bitmapCache.evictAll();

            fetchCamsFeed();
        }
    }

    public final Bitmap getCamImage(int index) {
        if (index >= cams.items.size()) return null;

        final Dictionary item = (Dictionary) cams.get(index);
        final String key = String.format("cam_image%d", index);
        // The cached bitmap is used only while the item's "date" (milliseconds) is younger than
        // the refresh interval; e.g. fetched 5 minutes ago with a 10 minute interval returns the
        // cached image.
        Bitmap image = System.currentTimeMillis() - item.getLong("date") < AppPrefs.getRefreshInterval("pref_refreshCams") ? bitmapCache.get(key) : null;
        // No fetch starts while the item holds a "request" entry; offline, the event carries index
        // plus 0x100, e.g. index 3 gives 259.
        if (image == null && item.get("request") == null) {
            if (MainApplication.isNetworkAvailable()) {
                item.put("active", "request");
                fetchCamImage(index, false);
            } else MainApplication.broadcastEvent(CamManager.CAM_UPDATED_ACTION, index | 0x100, null);
        }
        return image;
    }

    /**
     * placeholder selects the item's "placeholderURL" in place of "camURL".
     */
    public final void fetchCamImage(int index, boolean placeholder) {
        // An index past the end is ignored, matching the guards in getCamImage and getCamName.
        if (index >= cams.items.size()) return;

        final Dictionary item = (Dictionary) cams.get(index);
        final String urlKey = placeholder ? "placeholderURL" : "camURL";
        final String url = item.getString(urlKey);
        MainApplication.networkCache.fetchUrl(url, new CameraImageCallback(this, index, item, url));
    }

    public final String getCamName(int index) {
        if (index >= cams.items.size())
            return null;

        final Dictionary cam = (Dictionary) cams.get(index);
        return cam.getString("name");
    }

    /**
     * Sends one request per camera that has a "setupURL", each with its own ResponseHandler.
     */
    public final void fetchSetupUrls() {
        if (MainApplication.isNetworkAvailable()) {
            for (Object e : cams.items) {
                final Dictionary cam = (Dictionary) e;
                if (cam.getString("setupURL") != null) {
                    final String setupUrl = cam.getString("setupURL");
                    final ResponseHandler handler = new ResponseHandler(this, cam, 0);
                    try {
                        Request.Builder builder = new Request.Builder();
                        builder.url(setupUrl);
                        MainApplication.networkCache.fetchCall(0, builder.build(), handler);
                    } catch (Exception ex) {
                        // A failure building one request is printed and the loop moves on to the
                        // next camera.
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public final void fetchCamsFeed() {
        if (feedUrl != null && !fetching && MainApplication.isNetworkAvailable()) {
            // Skips the request while the "lastCamsCheck" date still counts as recent.
            if (!AppUtils.isRecent(AppPrefs.getDate("lastCamsCheck"))) {
                fetching = true;

                Request.Builder builder = new Request.Builder();
                builder.url(feedUrl);
                // A conditional request lets the server reply 304 Not Modified, but only when a
                // cached list file exists to fall back on.
                if (lastModified != null && AppPrefs.prefs.contains("lastCamsETag"))
                    builder.header("If-None-Match", AppPrefs.getString("lastCamsETag"));
                Request request = builder.build();

                MainApplication.networkCache.enqueue(request, new TaskDispatcher(this, 11));
            }
        }
    }

    /**
     * The helper function to parse camera list URL response
     */
    public static boolean parseCamsData(CamManager manager, String data) {
        // Becomes false when the plist does not parse or the XML parser throws; a parsed feed with
        // no cameras still returns true.
        boolean result = true;

        if (AppUtils.isPlist(data)) {
            final ConfigValue xml = AppUtils.parse(data);
            if (xml != null) {
                // Resort codes 14 and 12 use the "WebCams" format with Title, FullImageUrl,
                // ThumbnailUrl and IframeUrl fields.
                if (MainApplication.resortCode == 14 || MainApplication.resortCode == 12) {
                    // the root is a dictionary holding the "WebCams" list
                    for (Object e : ((DictionaryList) ((Dictionary) xml).get("WebCams")).items) {
                        Dictionary item = (Dictionary) e, camera = new Dictionary();
                        camera.put("name", item.get("Title"));
                        final String fullImageUrl = item.getString("FullImageUrl");
                        // When FullImageUrl is not a valid URL, the thumbnail URL is used.
                        if (URLUtil.isValidUrl(fullImageUrl)) {
                            camera.put(fullImageUrl, "camURL");
                        } else {
                            camera.put(item.getString("ThumbnailUrl"), "camURL");
                        }
                        camera.put("controlURL", item.get("IframeUrl"));

                        manager.resolvedCams.add(camera);
                    }
                } else {
                    // the root is the camera list itself
                    for (Object e : ((DictionaryList) xml).items) {
                        Dictionary camera, item = (Dictionary) e;
                        // Entries whose "isActive" is false are dropped.
                        if (item.getBoolean("isActive")) {
                            camera = new Dictionary();
                            camera.put("name", item.get("name"));
                            final String shortName = item.getString("shortName");
                            if (shortName != null && !shortName.isEmpty())
                                camera.put("camShortName", item.get("shortName"));
                            final String staticUrl = item.getString("staticImageUrl");
                            camera.put(staticUrl, "camURL");
                            final String placeUrl = item.getString("placeholderUrl");
                            if (placeUrl != null && !placeUrl.isEmpty())
                                camera.put("placeholderURL", item.get("placeholderUrl"));
                            final String streamUrl = item.getString("streamingUrl");
                            if (streamUrl != null && !streamUrl.isEmpty())
                                camera.put(streamUrl, streamUrl.contains("m3u8") ? "videoURL" : "controlURL");

                            manager.resolvedCams.add(camera);
                        }
                    }
                }
            }
            else result = false;
        } else {
            // Any data that is not a plist is parsed as XML; CameraXmlHandler gets the manager and
            // adds the cameras itself.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            try {
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // external entities are never resolved
                xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                CameraXmlHandler handler = new CameraXmlHandler(manager);
                xr.setContentHandler(handler);
                xr.parse(new InputSource(new StringReader(data)));
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }
}
