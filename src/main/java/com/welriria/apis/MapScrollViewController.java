/*
 * Shows a trail map in one of four modes chosen by the trailMode argument: a live location view
 * with trail overlays, lift status badges and followed group members; a single highlighted trail
 * or area; and a replay of a day's logged tracks with a moving bead. newInstance fills the
 * arguments, onCreate reads the mode, and onCreateView builds the per-map paths and loads the
 * first map that holds them. onDelegateDraw paints the mode's overlay in map coordinates by
 * concatenating the view's image matrix. Location fixes, headings, run-mode changes and leader
 * updates arrive through the listener callbacks and redraw or move only what they touch. Replay is
 * a chain: updatePath starts one TranslateAnimation per logged point, its end posts the next step
 * on the main-thread handler, and drawing reads the animation's current transformation.
 */
package com.welriria.apis;

import androidx.appcompat.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.DateParser;
import app.core2.DeviceConfig;
import app.core2.DeviceRegistry;
import app.core2.LeaderManager;
import app.core2.LiftsConfig;
import app.core2.MainApplication;

import plist.BinaryData;
import plist.BoolValue;
import plist.ConfigNumber;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;
import plist.PathValue;

import mapping.CalloutView;
import geo.GeoPoint;
import overlay.GpxWriter;
import geo.GridHit;
import overlay.LabelDrawable;

import tracking.LocationListener;
import tracking.MapEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MapScrollViewController extends MapViewController implements LocationListener, Animation.AnimationListener, View.OnLongClickListener, MapEventListener {
    /**
     * Values of displayMode, read from the trailMode argument; they also index modeTitleSuffixes,
     * so only 0 to 3 are valid.
     */
    public static final int VMODE_LOCATE = 0;
    public static final int VMODE_TRAILS = 1;
    public static final int VMODE_SUMMER = 2;
    public static final int VMODE_TRACKS = 3;
    public static final String ktrailMode = "trailMode";
    /**
     * Appended to the logged screen name per mode, so modes 0 and 2 both log plain "Trail Map".
     */
    private static final String[] modeTitleSuffixes = {"", ": Show Trail", "", ": Show Tracks"};
    private boolean showLifts;
    private boolean showGroomed;
    private boolean showClosed;
    /**
     * Last fix received, starting as an empty gps Location; the out-of-bounds alert reads its
     * coordinates.
     */
    Location currentLocation = new Location("gps");
    PointF markerPoint;
    /**
     * Marker bounds in map coordinates; null hides the location marker in locate mode and leaves
     * nothing to invalidate.
     */
    private RectF markerRect = null;
    /**
     * Stays NaN until the first heading arrives; while NaN the location marker uses the bead image
     * instead of the rotating heading image.
     */
    private float currentHeading = Float.NaN;
    /**
     * Counts off-map notices so that only every other one is shown as a toast.
     */
    private int toastCounter;
    private Drawable gpsIcon;
    protected IntentFilter filter;
    /**
     * The trail or settings passed to newInstance in non-track modes; it stays null in track mode,
     * where the log is found by name instead.
     */
    protected Dictionary dictionary = null;
    /**
     * Set by setDayLog in track mode and read for the share text, the shared image name and
     * messageBody.
     */
    private Dictionary dayLog;
    /**
     * One path per map index, at most six, built by setDayLog or setTrailPaths; it stays null in
     * locate mode, which newPoint uses to tell the modes apart.
     */
    Path[] logPaths;
    /**
     * Per map, one list per enabled run holding that run's raw on-map points in log order;
     * updatePath replays from it.
     */
    DictionaryList[] logTracks;
    /**
     * Rendered on every loadMap in track mode and drawn under the replay bead.
     */
    Bitmap trackBitmap;
    protected int displayMode;
    /**
     * Non-null while a replay step is running; onDelegateDraw draws the bead only then.
     */
    private Animation replayAnimation;
    /**
     * Main-looper handler created only in track mode; the share and replay menu items, which come
     * from the track-mode menu, use it.
     */
    private Handler replayHandler;
    /**
     * Either beadImage or headImage, chosen per fix by whether a heading is known.
     */
    private BitmapDrawable markerImage;
    private BitmapDrawable beadImage;
    private BitmapDrawable headImage;

    /**
     * showMe asks the next fix to switch to its map and center on it; needScrollToFriend asks the
     * first newly added group member to be centered.
     */
    boolean showMe, needScrollToFriend, needZoom;
    /**
     * Divisor applied to recorded time gaps during replay, picked from replayrates by the
     * replay-rate preference.
     */
    double replayRate;
    /**
     * Timestamp of the last replayed point, subtracted from the next point's time to get the gap.
     */
    double replayTrackTime;
    /**
     * Map position where the bead's last step ended and where the next step starts.
     */
    PointF prevPoint;
    /**
     * Replay cursor: which run list of logTracks for the current map, and which point within it,
     * comes next.
     */
    int replayTrackIndex, replayTrackPoint;
    /**
     * Replay speed factors; the preference value indexes this array, so it must lie from 0 to 4.
     */
    private final double[] replayrates = { 5, 10, 15, 20, 25};
    /**
     * Reused on each frame to read the replay animation's state without allocating.
     */
    private final Transformation mTransformation = new Transformation();
    /**
     * Scratch rects for invalidateMarkerRect, kept as fields so the frequent heading and frame
     * invalidations do not allocate.
     */
    private final RectF invalidRect = new RectF();
    private final Rect roundedRect = new Rect();
    RectF outlineBounds = new RectF();
    /**
     * Default paint for the saveLayer that isolates the trail highlight in trail mode.
     */
    private final Paint outlinePaint = new Paint();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected BroadcastReceiver receiver = new ActionReceiver(this, 1);

    /**
     * Sizes the location marker around markerPoint in map coordinates, so markerPoint and
     * markerImage must be set first. The intrinsic size is scaled by maxZoom/currentZoom: it is
     * unscaled at max zoom and grows in map units as the view zooms out. For example a 48-pixel
     * image at max zoom 4 and current zoom 2 gets a factor of 2, half-sizes of 48 and a 96-unit
     * square. The Drawable bounds are truncated to integers while markerRect keeps the exact
     * floats for invalidation.
     */
    private void configureMarkerRect() {
        float zoom = (float)mapView.getMaxZoom() / (float)mapView.getCurrentZoom();
        float mhw = (markerImage.getIntrinsicWidth() * zoom) / 2;
        float mhh = (markerImage.getIntrinsicHeight() * zoom) / 2;
        Rect marker = new Rect(
                (int)(markerPoint.x - mhw), (int)(markerPoint.y - mhh),
                (int)(markerPoint.x + mhw), (int)(markerPoint.y + mhh));
        markerImage.setBounds(marker);
        markerRect = new RectF(markerPoint.x - mhw, markerPoint.y - mhh, markerPoint.x + mhw, markerPoint.y + mhh);
    }

    /**
     * Turns a map-space rect into a screen region: the image matrix maps it to view coordinates,
     * roundOut widens it to whole pixels, and it grows by 20 pixels on every side before only that
     * region is redrawn. A null rect does nothing.
     */
    private void invalidateMarkerRect(RectF rect) {
        if (rect != null) {
            mapView.getImageMatrix().mapRect(invalidRect, rect);
            invalidRect.roundOut(roundedRect);
            roundedRect.inset(-20, -20);
            mapView.invalidate(roundedRect);
        }
    }

    /**
     * Opens in locate mode.
     */
    public static MapScrollViewController newInstance(Dictionary info) {
        return newInstance(info, 0);
    }

    /**
     * In track mode only the log name derived from info's logDate goes into the arguments, and
     * onCreateView looks the day log up by that name; the other modes keep info itself in
     * dictionary. Every mode is marked rotatable and uses the trail map index and context keys.
     */
    public static MapScrollViewController newInstance(Dictionary info, int vmode) {
        MapScrollViewController mapViewController = new MapScrollViewController();
        mapViewController.args.putBoolean("rotatable", true);
        mapViewController.args.putInt(ktrailMode, vmode);
        if (vmode == VMODE_TRACKS)
            mapViewController.args.putString("logName", DeviceRegistry.toLogName(info.get("logDate")));
        else
            mapViewController.dictionary = info;
        mapViewController.kMapIndexType = "trailMapIndex";
        mapViewController.kMapContextType = "trailContext";
        return mapViewController;
    }

    /**
     * Pushes any leaderboard data already held to the callouts at once, then registers this
     * controller with LeaderManager so later updates arrive; suspendFollowing removes the
     * registration.
     */
    void resumeFollowing() {
        if (LeaderManager.getInstance().leaderboardProps != null)
            updateFollowedUsers(LeaderManager.getInstance().leaderboardProps);
        LeaderManager.getInstance().setMapView(this);
    }

    void suspendFollowing() {
        LeaderManager.getInstance().setMapView(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // maps is set before the base onCreate runs, so it is already in place during that call.
        maps = MainApplication.storage.getSeasonMaps();
        super.onCreate(savedInstanceState);
        // A lockedMap number in the passed settings pins the view to that map; newPoint then
        // ignores fixes projected onto other maps.
        if (dictionary != null && dictionary.get("lockedMap") != null)
            setLockedMap(((ConfigNumber)dictionary.get("lockedMap")).intValue());
        // Defaults to locate mode when the argument is absent.
        displayMode = getArguments().getInt(ktrailMode, VMODE_LOCATE);
        // Both images are cast to BitmapDrawable and reused for the live location marker and the
        // replay bead.
        beadImage = (BitmapDrawable)MainApplication.instance.getDrawable(R.drawable.tm_current_bead);
        headImage = (BitmapDrawable)MainApplication.instance.getDrawable(R.drawable.tm_location);
        linePaint.setStyle(Paint.Style.STROKE);
        // Six and two-thirds density-independent pixels, converted to pixels by the screen
        // density.
        linePaint.setStrokeWidth(6.6666666f * MainApplication.density);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // setDayLog must run before loadMap, since loadMap renders trackBitmap from logPaths; its
        // return value selects the first map that holds a track.
        if (displayMode == VMODE_TRACKS) {
            mapIndex = setDayLog(DeviceRegistry.getInstance().findDayLog(args.getString("logName")));
            replayRate = replayrates[AppPrefs.getStringInt("pref_replayrate")];
            replayHandler = new Handler(Looper.getMainLooper());
        } else {
            // Trail mode builds the highlight paths and starts on the first map that has one;
            // locate mode keeps the current mapIndex.
            if (displayMode == VMODE_TRAILS)
                mapIndex = setTrailPaths(dictionary);
            // The filter is built only in locate and trail modes, matching the modes in which
            // onStart registers the receiver and onStop unregisters it.
            filter = new IntentFilter();
            filter.addAction(DeviceConfig.trailsUpdatedAction);
            filter.addAction(LiftsConfig.updatedAction);
            filter.addAction(".appToForeground");
            filter.addAction(".appToBackground");
            filter.addAction(LeaderManager.LEADER_GROUPS_UPDATED);
            filter.addAction(LeaderManager.GROUP_MEMBER_STATUS_CHANGED);
        }
        // The info popup is enabled only while not logging downhill: in locate mode always, and in
        // track mode too when cloud is configured.
        if (MainApplication.isCloudConfigured)
            setPopupEnabled(!MainApplication.storage.loggingDownhill && (displayMode == VMODE_LOCATE || displayMode == VMODE_TRACKS));
        else
            setPopupEnabled(!MainApplication.storage.loggingDownhill && displayMode == VMODE_LOCATE);
        loadMap(mapIndex);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Locate and trail modes listen for config, lift and group broadcasts while started,
        // reload the three overlay switches from preferences and ask for fresh trail and lift
        // data.
        if ((displayMode == VMODE_LOCATE) || (displayMode == VMODE_TRAILS)) {
            MainApplication.localBroadcaster.registerReceiver(receiver, filter);
            showGroomed = AppPrefs.getBooleanPref("showGroomed");
            showClosed = AppPrefs.getBooleanPref("showClosed");
            showLifts = AppPrefs.getBooleanPref("showClosedLifts");
            DeviceConfig.getInstance().refresh(false);
            LiftsConfig.getInstance().refresh(false);
            LeaderManager leaderManager = LeaderManager.getInstance();
            // refetch memberships when none were fetched or the last fetch is older than an hour
            if (leaderManager.lastRequestDate == null || System.currentTimeMillis() > leaderManager.lastRequestDate.getTime() + 3600000L)
                leaderManager.fetchMemberships(null);
            // The note popup shows at most once per day: when isSameDay reports a different day
            // for the stored note date, the popup opens and the date is stored again; otherwise a
            // trail-status toast may appear instead.
            if ((displayMode == VMODE_LOCATE) && !MainApplication.storage.loggingDownhill) {
                if (this == pa.visibleFragment()) {
                    if (!AppUtils.isSameDay(null, AppPrefs.getDate("trailmapNoteDate"))) {
                        showPopup();
                        AppPrefs.putDate("trailmapNoteDate", null);
                    }
                    else {
                        String message = null;
                        DeviceConfig deviceConfig = DeviceConfig.getInstance();
                        // The status toast repeats at most every 300000 ms, five minutes; stamping
                        // lastStatusTime here restarts that wait.
                        if (deviceConfig.trailStatus != null && System.currentTimeMillis() > (deviceConfig.lastStatusTime + 300000L)) {
                            deviceConfig.lastStatusTime = System.currentTimeMillis();
                            message = "Trail status last updated\n" + AppUtils.formatStatus(deviceConfig.trailStatus);
                        }
                        if (message != null) {
                            Toast toast = Toast.makeText(pa, message, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                }
            }
        }
        else if (MainApplication.isCloudConfigured && (displayMode == VMODE_TRACKS) && !MainApplication.storage.loggingDownhill) {
            // Track mode's popup follows the same once-per-day rule with its own date key.
            if (!AppUtils.isSameDay(null, AppPrefs.getDate("trailmapTrackDate"))) {
                showPopup();
                AppPrefs.putDate("trailmapTrackDate", null);
            }
        }
        // Only this exact class logs the screen, so subclasses do not; in track mode the name
        // becomes "Trail Map: Show Tracks".
        if (getClass() == MapScrollViewController.class)
            MainApplication.logScreenView("Map", "Trail Map" + modeTitleSuffixes[displayMode]);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press so no other handler also reacts to it.
        showPopup();
        return true;
    }

    /**
     * Builds the panel for the current mode: locate mode gets three switches for the groomed,
     * closed and lift overlays with listener tags 0 to 2, and every other mode gets one
     * track-speed switch with tag 3. The hint text depends on whether the floating map button is
     * visible.
     */
    private void showPopup() {
        LayoutInflater inflater = pa.getLayoutInflater();
        View alertView;
        if (displayMode == VMODE_LOCATE) {
            alertView = inflater.inflate(R.layout.trail_popup_layout, null);
            SwitchCompat groomed = alertView.findViewById(R.id.groomed);
            groomed.setChecked(showGroomed);
            SwitchCompat closed = alertView.findViewById(R.id.closed);
            closed.setChecked(showClosed);
            SwitchCompat lifts = alertView.findViewById(R.id.lifts);
            lifts.setChecked(showLifts);
            groomed.setOnClickListener(new MapToggleClickListener(this, 0));
            closed.setOnClickListener(new MapToggleClickListener(this, 1));
            lifts.setOnClickListener(new MapToggleClickListener(this, 2));
        } else {
            alertView = inflater.inflate(R.layout.track_popup_layout, null);
            SwitchCompat switchCompat = alertView.findViewById(R.id.tspeed);
            switchCompat.setChecked(AppPrefs.getBooleanPref("showTrackSpeed"));
            switchCompat.setOnClickListener(new MapToggleClickListener(this, 3));
        }
        TextView messageText = alertView.findViewById(R.id.note);
        messageText.setText((mapButton.getVisibility() == View.VISIBLE) ? "To show this panel, tap floating button" : "To show this panel, touch map and hold");
        pa.showPopup(alertView, -200);
    }

    @Override
    public void onStop() {
        // Mirrors onStart's condition so the receiver is unregistered only in the modes where it
        // was registered.
        if (displayMode == VMODE_LOCATE || displayMode == VMODE_TRAILS)
            MainApplication.localBroadcaster.unregisterReceiver(receiver);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Following and the remembered tracking choice apply only in locate mode; a saved
        // mapTracking flag turns mode bit 2 on again and asks the next fix to center the map.
        if (displayMode == VMODE_LOCATE) {
            resumeFollowing();
            if (AppPrefs.getBooleanPref("mapTracking")) {
                AppContext.getInstance().applyMode(2);
                showMe = true;
            }
        }
    }

    @Override
    public void onPause() {
        if (displayMode == VMODE_LOCATE) {
            suspendFollowing();
            // Saves whether mode bit 2 is on so onResume can restore it, before applyMode(18)
            // changes the mode while the map is paused.
            AppPrefs.putBoolean("mapTracking", ((AppContext.getInstance().mode & 2) != 0));
            AppContext.getInstance().applyMode(18);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        if (displayMode == VMODE_LOCATE) {
            ArrayList<Dictionary> list;
            Menu subMenu;
            MenuItem menuItem;
            Drawable user, groupIcon;
            // The locate menu is built only for maps with a gridXOrigin; other maps are left with
            // an empty menu.
            if (((Dictionary)maps.get(mapIndex)).get("gridXOrigin") != null) {
                menuInflater.inflate(R.menu.trailmap, menu);
                if (menu instanceof androidx.appcompat.view.menu.MenuBuilder)
                    ((androidx.appcompat.view.menu.MenuBuilder)menu).setGroupDividerEnabled(true);
                else
                    menu.setGroupDividerEnabled(true);
                if (!MainApplication.storage.features.getBoolean("canStartTrackingFromMap"))
                    menu.removeItem(R.id.tracking_start_stop);
                subMenu = menu.findItem(R.id.tracking_start_summer).getSubMenu();
                user = MainApplication.getTintedDrawable(R.drawable.ic_account, R.color.myPrimaryColor);
                subMenu.findItem(R.id.tracking_start).setIcon(user);
                // Each group membership becomes a checkable item whose item id is the group_id,
                // which onOptionsItemSelected reads back; the currently selected group starts
                // checked.
                list = LeaderManager.getInstance().groupMemberships.items;
                if (list.size() > 0) {
                    groupIcon = MainApplication.getTintedDrawable(R.drawable.ic_group, R.color.myPrimaryColor);
                    int ncount = list.size();
                    for (int n = 0; n < ncount; n++) {
                        Dictionary groupInfo = (Dictionary)LeaderManager.getInstance().groupMemberships.get(n);
                        String title = groupInfo.getString("group_name");
                        menuItem = subMenu.add(R.id.groupSelector, groupInfo.getInt("group_id"), 0, title);
                        menuItem.setIcon(groupIcon);
                        if (groupInfo.getInt("group_id") == AppContext.getInstance().selectedGroup)
                            menuItem.setChecked(true);
                    }
                }
                // Exclusive checking makes the group items behave as a single choice.
                subMenu.setGroupCheckable(R.id.groupSelector, true, true);
                subMenu.setGroupDividerEnabled(true);
            }
        }
        else if (displayMode == VMODE_TRACKS) {
            menuInflater.inflate(R.menu.replay, menu);
        }
        pa.tintMenuIcons(menu, R.id.detail_info);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null for items missing from the current mode's menu, and setItemActive
        // skips those. Each icon turns green while its condition holds: a selected group, mode bit
        // 1, or mode bit 4.
        setItemActive(menu.findItem(R.id.tracking_start_summer), LeaderManager.getInstance().selectedGroup != null);
        setItemActive(menu.findItem(R.id.detail_info), (AppContext.getInstance().mode & 1) > 0);
        setItemActive(menu.findItem(R.id.tracking_start_stop), (AppContext.getInstance().mode & 4) > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int tag;
        int itemId = menuItem.getItemId();
        int groupId = menuItem.getGroupId();
        // Group items carry the group_id as their item id: a negative id is ignored, tapping the
        // selected group again clears the selection to 0, and any other id selects that group.
        if (groupId == R.id.groupSelector) {
            tag = itemId;
            if (tag < 0)
                return true;
            if (tag == AppContext.getInstance().selectedGroup) {
                AppContext.getInstance().setSelectedGroup(0);
                return true;
            }
            AppContext.getInstance().setSelectedGroup(tag);
            return true;
        }
        else if (groupId == R.id.groupSharing) {
            GroupsViewController locationSharingController = new GroupsViewController();
            locationSharingController.args.putString("pageTitle", "Location Sharing");
            locationSharingController.sharingMode = true;
            pa.showFragmentWithTitle(locationSharingController, "User & Group Settings");
            return true;
        }
        else if (itemId == R.id.detail_info) {
            if (AppContext.getInstance().locationListener == null) {
                MainApplication.showWarning("Cannot Show Your Location", "Location service is not available for this map");
                return true;
            }
            if (itemId == R.id.detail_info) {
                AppContext.getInstance().applyMode(1);
                showMe = true;
            }
            return true;
        }
        else if (itemId == R.id.tracking_start_stop) {
            // Toggles mode bit 4: applyMode(20) when it was on, applyMode(4) otherwise. If bit 4
            // is off afterwards the user is asked whether to resume or stop tracking; this branch
            // falls through to the final return true.
            tag = AppContext.getInstance().mode & 4;
            AppContext.getInstance().applyMode(tag != 0 ? 20 : 4);
            if ((AppContext.getInstance().mode & 4) == 0)
                MainApplication.showAlert("Tracking is Suspended", null, "Resume", "Stop", AppContext.resumeTrackingAction, AppContext.stopTrackingAction);
        }
        else if (itemId == R.id.detail_stats) {
            // Shares a PNG of the day's tracks: the bitmap from imageAttachment is written to the
            // cache directory under the app name and day label, exposed through the app's
            // FileProvider authority, and sent with a subject and the run summary from
            // messageBody. If writing throws, the exception is printed and the share still goes
            // out with a null stream. Any pending replay step is cancelled.
            String logName;
            logName = MainApplication.appName + " tracks ";
            Uri uri = null;
            logName += DeviceRegistry.dayLabel(dayLog);
            Bitmap image = imageAttachment();
            try {
                File f = new File(MainApplication.appContext.getCacheDir(), logName + ".png");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                }
                String authority = MainApplication.resourcePackage + ".fileprovider";
                uri = FileProvider.getUriForFile(MainApplication.appContext, authority, f);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_SUBJECT, DeviceRegistry.dayLabel(dayLog) + " Tracks from " + MainApplication.appName);
            intent.putExtra(Intent.EXTRA_TEXT, messageBody());
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            pa.startActivity(Intent.createChooser(intent, "Share Tracks from " + MainApplication.appName));
            replayHandler.removeCallbacks(nextPathStep);
            return true;
        }
        else if (itemId == R.id.detail_charts) {
            // Restarts replay from the first point of the first run; cancelling the pending step
            // first keeps two step chains from running at once.
            replayTrackIndex = replayTrackPoint = 0;
            replayHandler.removeCallbacks(nextPathStep);
            updatePath();
            MainApplication.logScreenView("Activity", "Tracks: Replay");
            return true;
        }
        else
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    /**
     * Counts the enabled runs and sums one value per run: trackDistance while logging downhill,
     * otherwise trackDrop. For example three enabled runs with values 400, 350 and 250 give "3
     * Runs (" followed by 1000 as formatted by formatDistance.
     */
    public String messageBody() {
        String id;
        String format;
        DictionaryList logRuns = (DictionaryList)dayLog.get("logRuns");
        if (MainApplication.storage.loggingDownhill) {
            id = "trackDistance";
            format = "%d Tracks (%s).\n";
        }
        else {
            id = "trackDrop";
            format = "%d Runs (%s).\n";
        }
        float value = 0;
        int count = 0;
        for (Object obj : logRuns.items) {
            Dictionary run = (Dictionary)obj;
            if (run.getBoolean("trackEnabled")) {
                count++;
                value += ((BoolValue)run.get(id)).value;
            }
        }
        return String.format(format, count, AppUtils.formatDistance(value, true));
    }

    /**
     * Builds, without showing, the dialog for a fix outside every map, giving the coordinates to
     * five decimals. Clearing showMe stops later fixes from raising it again until the user asks
     * to be shown.
     */
    public AlertDialog outOfBoundsAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(pa, R.style.RstAlertDialogTheme);
        builder.setTitle(pa.getString(MainApplication.storage.loggingDownhill ? R.string.not_on_map_alert_2 : R.string.not_on_map_alert_1));
        builder.setIcon(R.drawable.ic_info);
        String message = String.format("Latitude: %.5f\nLongitude: %.5f", Double.valueOf(currentLocation.getLatitude()), Double.valueOf(currentLocation.getLongitude()));
        builder.setMessage(message);
        builder.setPositiveButton("OK", new AlertClickListener(6));
        builder.setNegativeButton("Map", new MultiActionClickListener(this, 0));
        showMe = false;
        return builder.create();
    }

    /**
     * Tints the item's icon green when active and with the bar tint otherwise; a null item is
     * ignored.
     */
    public void setItemActive(MenuItem menuItem, boolean value) {
        if (menuItem != null) {
            menuItem.getIcon().setColorFilter(new BlendModeColorFilter(value ? Color.GREEN : MainApplication.storage.barTintColor, BlendMode.SRC_ATOP));
        }
    }

    @Override
    public int mapIndex() {
        return mapIndex;
    }

    /**
     * In track mode every map switch renders a fresh track bitmap from that map's path.
     */
    @Override
    public void loadMap(int index) {
        super.loadMap(index);
        if (displayMode == VMODE_TRACKS)
            trackBitmap = DeviceRegistry.getInstance().renderTrack(dayLog, index, logPaths[index]);
    }

    public void dataUpdated() {
        mapView.invalidate();
    }

    /**
     * Builds, for each of at most six maps, one Path and one list of point lists from the enabled
     * runs of the day log. The loop covers the inclusive point indices trackStartPoint to
     * trackEndPoint of each run. Points whose map x or y is not positive are off that map and are
     * skipped. The first on-map point of a run draws a small circle and starts a subpath, and
     * later on-map points extend it with lineTo. A run that leaves the map and comes back is
     * joined by a straight line across the gap. Returns the first map holding any track, or 0 when
     * none does.
     */
    // Accessors for MapToggleClickListener, which flips the overlay switches.
    public static void setShowGroomed(MapScrollViewController c, boolean v) { c.showGroomed = v; }
    public static boolean isShowGroomed(MapScrollViewController c) { return c.showGroomed; }
    public static void setShowClosed(MapScrollViewController c, boolean v) { c.showClosed = v; }
    public static boolean isShowClosed(MapScrollViewController c) { return c.showClosed; }
    public static void setShowLifts(MapScrollViewController c, boolean v) { c.showLifts = v; }
    public static boolean isShowLifts(MapScrollViewController c) { return c.showLifts; }
    public static Dictionary getDayLog(MapScrollViewController c) { return c.dayLog; }

    public int setDayLog(Dictionary dayLog) {
        DictionaryList logRuns = (DictionaryList)dayLog.get("logRuns");
        this.dayLog = dayLog;
        // Six slots cap the maps handled, and the map loop below stops at index 6 to match.
        logPaths = new Path[6];
        logTracks = new DictionaryList[6];
        int firstMap = -1;
        if (logRuns != null) {
            ArrayList runs = logRuns.items;
            ArrayList points = ((DictionaryList)dayLog.get("logPoints")).items;
            PointF xy;

            GpxWriter path = new GpxWriter();
            int mapCount = maps.items.size();
            for (int map = 0; map < mapCount; map++) {
                if (map >= 6)
                    break;
                for (Object obj : runs) {
                    Dictionary run = (Dictionary)obj;
                    if (run.getBoolean("trackEnabled")) {
                        int count = 0;
                        // trackStartPoint and trackEndPoint are inclusive indices into logPoints;
                        // each point is decoded through GpxWriter.read and projected onto the map
                        // being built.
                        for (int pt = (int)((BoolValue)run.get("trackStartPoint")).longValue; pt <= (int)((BoolValue)run.get("trackEndPoint")).longValue; pt++) {
                            BinaryData data = (BinaryData) points.get(pt);
                            path.read(data);
                            xy = MainApplication.storage.getGridPoint(path.point, map);
                            if (xy.x > 0 && xy.y > 0) {
                                // count tallies the on-map points of this run on this map only, so
                                // each run starts its own subpath and its own point list on every
                                // map it touches.
                                if (count++ == 0) {
                                    if (logPaths[map] == null) {
                                        logPaths[map] = new Path();
                                        // Created at the first on-map point for this map, so maps
                                        // no track touches keep null slots; the first map filled
                                        // this way becomes the return value.
                                        logTracks[map] = new DictionaryList(runs.size());
                                        if (firstMap < 0)
                                            firstMap = map;
                                    }
                                    logPaths[map].addCircle(xy.x, xy.y, 6.6666666f, Path.Direction.CW);
                                    logPaths[map].moveTo(xy.x, xy.y);
                                    // A run with no on-map points on a map adds no entry there, so
                                    // a map's logTracks list can be shorter than the number of
                                    // runs.
                                    logTracks[map].add(new DictionaryList(run.map.size()));
                                }
                                else
                                    logPaths[map].lineTo(xy.x, xy.y);
                                ((DictionaryList) logTracks[map].last()).add(data);
                            }
                        }
                    }
                }
            }
        }
        return (firstMap >= 0) ? firstMap : 0;
    }

    /**
     * Builds one highlight path per map from a trail's stored geometry and returns the first map
     * that has one, or 0. A path string under pathKeys[map] takes priority: a PathValue cached
     * under mapKeys[map] is reused, otherwise the string is split on colons, so "a:b" gives two
     * pairs and a polyline, while a single pair becomes a point unless it is "{0,0}" or parses
     * with x 0. Without that string, a trail whose map number equals this map uses its rect entry
     * as an area.
     */
    public int setTrailPaths(Dictionary trail) {
        PathValue path;
        logPaths = new Path[6];
        int firstMap = -1;
        if (trail != null) {
            int mapCount = maps.items.size();
            for (int map = 0; map < mapCount; map++) {
                if (map >= 6)
                    break;
                path = null;
                String pstring = trail.getString(DeviceConfig.pathKeys[map]);
                if (pstring != null) {
                    path = (PathValue) trail.get(DeviceConfig.mapKeys[map]);
                    if (path == null) {
                        String[] xy_pairs = pstring.split(":");
                        if (xy_pairs.length > 1)
                            path = new PathValue(xy_pairs);
                        else if (!"{0,0}".equals(pstring)) {
                            PointF point = AppUtils.toPoint(xy_pairs[0]);
                            if (point.x != 0)
                                path = new PathValue(point);
                        }
                    }
                }
                else if (trail.map.containsKey("map") && trail.getInt("map") == map) {
                    RectF rect = AppUtils.toRect(trail.getString("rect"));
                    if (rect != null)
                        path = new PathValue(rect);
                }
                if (path != null) {
                    logPaths[map] = path.path;
                    if (firstMap < 0)
                        firstMap = map;
                }
            }
        }
        return (firstMap > 0) ? firstMap : 0;
    }

    /**
     * Sets up the view once per fresh context; after a restored context nothing changes and false
     * is returned.
     */
    @Override
    public boolean configureContext() {
        if (!contextRestored) {
            markerRect = null;
            // In locate mode this controller takes location fixes only on maps with a gridXOrigin
            // and clears the listener on other maps.
            if (displayMode == VMODE_LOCATE) {
                if (((Dictionary)maps.get(mapIndex)).get("gridXOrigin") != null)
                    AppContext.getInstance().locationListener = this;
                else
                    AppContext.getInstance().locationListener = null;
                setIndicatorVisibility();
            }
            else if ((displayMode == VMODE_TRACKS) || (displayMode == VMODE_TRAILS)) {
                // Track and trail modes center on the middle of the current map's path and return
                // true; a map without a path falls through to false.
                if (logPaths[mapIndex] != null) {
                    RectF itemBounds = new RectF();
                    logPaths[mapIndex].computeBounds(itemBounds, true);
                    mapView.centerOn(
                            itemBounds.left + (itemBounds.right - itemBounds.left) / 2,
                            itemBounds.top + (itemBounds.bottom - itemBounds.top) / 2);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * While location is shown (mode bit 1 or 2) the last known location is projected onto the
     * current map, and a (0, 0) result hides the marker.
     */
    public void setIndicatorVisibility() {
        if (AppContext.getInstance().locationListener != null && (AppContext.getInstance().mode & 3) > 0) {
            PointF xy = MainApplication.storage.getGridPoint(new GeoPoint(currentLocation), mapIndex);
            if (xy.x == 0 && xy.y == 0)
                markerRect = null;
        }
    }

    /**
     * Called after the selected group changes: drops every member callout, then either registers
     * for updates and asks updateFollowedUsers to scroll to the first member it adds, or clears
     * the leaderboard data and unregisters when no group (0) is selected. The menu is rebuilt so
     * the group item shows its new state.
     */
    public void updateFollowingState() {
        clearLocatableObjects();
        int selectedGroup = AppContext.getInstance().selectedGroup;
        if (selectedGroup != 0) {
            LeaderManager.getInstance().setMapView(this);
            needScrollToFriend = true;
        } else {
            LeaderManager.getInstance().leaderboardProps = null;
            LeaderManager.getInstance().setMapView(null);
        }
        pa.invalidateOptionsMenu();
    }

    /**
     * Applies one leaderboard snapshot to the callouts in two passes. First each user with a map
     * hit (index 0 or more) gets a new callout or an animated move of the existing one, while
     * users off every map lose their callout and are collected for a notice. Then callouts whose
     * user name no longer appears in the list are removed.
     */
    @Override
    public void updateFollowedUsers(DictionaryList userList) {
        CalloutView.updateState = 1;
        DictionaryList removedUsers = new DictionaryList(userList.items.size());
        for (Object obj : userList.items) {
            Dictionary userDict = (Dictionary)obj;
            HashMap latObj = locatableObjectForUser(userDict);
            GridHit hit = (GridHit)userDict.get("rect");
            int color = Color.BLACK;
            if (hit.index >= 0) {
                Date updated = DateParser.parse(userDict.getString("updated_at"));
                // Integer division by 300000 counts whole five-minute periods, so a position is
                // marked stale only once more than five periods, at least 30 minutes, have passed;
                // 29 minutes gives 5 and stays black.
                if (((System.currentTimeMillis() - updated.getTime()) / 300000) > 5)
                    color = -1753049;
                if (latObj != null) {
                    String date1 = userDict.getString("updated_at");
                    String date2 = ((Dictionary)latObj.get("uDic")).getString("updated_at");
                    // updated_at strings are compared as text, so a move is applied only when the
                    // new timestamp does not sort before the one shown; an older report is logged
                    // and ignored.
                    if (date2.compareTo(date1) <= 0) {
                        CalloutView calloutView = (CalloutView)latObj.get("cview");
                        float x = hit.point.x, y = hit.point.y;
                        // The image point is converted to view coordinates and shifted by the
                        // anchor offset and callout height, plus content padding, so the callout's
                        // anchor lands on the member's position.
                        PointF newPoint = calloutView.mapView.imageToViewPoint(x, y);
                        x = newPoint.x - calloutView.anchorX + calloutView.contentView.getPaddingLeft();
                        y = newPoint.y - calloutView.calloutHeight + calloutView.contentView.getPaddingTop();
                        calloutView.animate().x(x).y(y);
                        calloutView.setTitleColor(color);
                        latObj.put("uDic", userDict);
                    } else {
                        Log.e("Tag", "Bad Update: " + userDict.getString("updated_at") + " before " + ((Dictionary)latObj.get("uDic")).getString("updated_at"));
                    }
                } else {
                    addLocatableObjectForUser(userDict);
                    // Only the first member added after a group change scrolls the map, switching
                    // to that member's map first.
                    if (needScrollToFriend) {
                        setMap(hit.index);
                        mapView.centerOn(hit.point.x, hit.point.y);
                        needScrollToFriend = false;
                    }
                }
            } else {
                if (latObj != null)
                    removeLocatableObject(latObj);
                removedUsers.add(userDict);
            }
        }
        // Walks backwards so removing a callout does not shift the entries still to be checked.
        for (int i = calloutList.size(); --i >= 0; ) {
            HashMap latObj = (HashMap) calloutList.get(i);
            String name = ((Dictionary)latObj.get("uDic")).getString("name");
            boolean found = false;
            for (Object userObj : userList.items) {
                Dictionary userDict = (Dictionary)userObj;
                if (userDict.getString("name").equals(name)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                removeLocatableObject(latObj);
        }
        if (this == pa.visibleFragment()) {
            int removedCount = removedUsers.items.size();
            if (removedCount > 0) {
                // Only every other off-map notice is shown. With several names at most six are
                // listed and an ellipsis marks the rest; eight removed users give six names, an
                // ellipsis and " are off the map."
                if ((toastCounter++ % 2) == 0) {
                    StringBuilder sb = new StringBuilder();
                    if (removedCount > 1) {
                        int limit = 6;
                        int k;
                        for (k = 0; k < limit && k < removedCount; ++k) {
                            if (k > 0)
                                sb.append(", ");
                            sb.append(removedUsers.getDictionary(k).getString("name"));
                        }
                        if (k < removedCount)
                            sb.append("\u2026");
                        sb.append(" are off the map.");
                    } else {
                        sb.append(removedUsers.getDictionary(0).getString("name") + " is off the map");
                    }
                    MainApplication.showToast(Gravity.NO_GRAVITY, sb.toString());
                }
            }
        }
        mapView.invalidate();
    }

    /**
     * Tapping the map in locate mode opens details for the nearest lift line within 25 units of
     * the tap, searched only on the current map and only when the window has focus and either
     * there is one map or the bottom bar is showing. The tap is always passed on to the base
     * class.
     */
    @Override
    public void touched(MotionEvent motionEvent, PointF pointF) {
        if (displayMode == VMODE_LOCATE && pa.hasWindowFocus() && ((maps.items.size() == 1) || (bottomBar.getVisibility() == View.VISIBLE))) {
            if (MainApplication.storage.hasLifts) {
                ArrayList<Dictionary> liftList = LiftsConfig.getInstance().lifts.items;
                Dictionary closest = null;
                double mdist = Double.MAX_VALUE;
                for (Dictionary lift : liftList) {
                    BoolValue mValue = (BoolValue) lift.get("map");
                    if (mValue != null && (int) mValue.longValue == mapIndex) {
                        DictionaryList coords = (DictionaryList) lift.get("coordinates");
                        if (coords != null) {
                            // consecutive coordinates are the segments of the lift line
                            for (int i = 0; ; i++) {
                                PointF pf1 = AppUtils.toPoint(coords.get(i));
                                PointF pf2 = AppUtils.toPoint(coords.get(i + 1));
                                RectF pfrect;
                                // The segment's box, grown by 25 on each side, is a quick filter
                                // before the exact distance is computed.
                                if (pf1.x < pf2.x)
                                    pfrect = new RectF(pf1.x, pf2.y, pf2.x, pf1.y);
                                else
                                    pfrect = new RectF(pf2.x, pf2.y, pf1.x, pf1.y);
                                // A line drawn downwards has its top below its bottom until sorted.
                                pfrect.sort();
                                pfrect.inset(-25, -25);
                                if (pfrect.contains(pointF.x, pointF.y)) {
                                    double distance = AppUtils.distanceToSegment(pf1, pf2, pointF);
                                    // Keeps the closest segment under 25 across all lifts; a tap
                                    // 10 units from one lift and 18 from another picks the first.
                                    if (distance < 25 && distance < mdist) {
                                        mdist = distance;
                                        closest = lift;
                                    }
                                }
                                // Stops after the last pair of consecutive coordinates; three
                                // coordinates give the segments 0 to 1 and 1 to 2.
                                if (i + 2 >= coords.items.size())
                                    break;
                            }
                        }
                    }
                }
                if (closest != null) {
                    new LiftDetailDialog(pa, closest);
                }
            }
        }
        super.touched(motionEvent, pointF);
    }

    /**
     * Posted when a replay animation ends and between runs to take the next replay step.
     */
    private final Runnable nextPathStep = new DeferredRunnable(this, 0);

    /**
     * Takes one replay step on the current map. While points remain in the current run it animates
     * the bead from prevPoint to the next point; at the end of a run it moves on to the next run
     * after 500 ms; once every run is done it clears replayAnimation, which stops the bead from
     * being drawn.
     */
    public void updatePath() {
        DictionaryList pathList = logTracks[mapIndex];
        if (pathList != null && replayTrackIndex < pathList.items.size()) {
            DictionaryList track = (DictionaryList)logTracks[mapIndex].get(replayTrackIndex);
            GpxWriter path = new GpxWriter();
            if (replayTrackPoint < track.items.size()) {
                path.read((BinaryData)track.get(replayTrackPoint));
                PointF pfxy = MainApplication.storage.getGridPoint(path.point, mapIndex);
                // The very first point centers the map and becomes the start position, so the
                // first step has zero length.
                if (replayTrackIndex == 0 && replayTrackPoint == 0) {
                    mapView.centerOn(pfxy.x, pfxy.y);
                    prevPoint = pfxy;
                }
                // The first point of each run waits 2 seconds unscaled. Later points wait the
                // recorded gap, with gaps above 20 or below 0 replaced by 20, divided by
                // replayRate; an 8-second gap at rate 10 becomes an 800 ms animation.
                double delayTime = 2;
                if (replayTrackPoint++ > 0) {
                    double dt = (path.time - replayTrackTime);
                    if (dt > 20 || dt < 0)
                        delayTime = 20;
                    else
                        delayTime = dt;
                    delayTime /= replayRate;
                }
                // The bead's bounds sit at the start point, and the animation's translation moves
                // it from there toward the new point while drawing.
                float mhw = beadImage.getIntrinsicWidth() / 2.0f;
                float mhh = beadImage.getIntrinsicHeight() / 2.0f;
                Rect marker = new Rect(
                        (int)(prevPoint.x - mhw), (int)(prevPoint.y - mhh),
                        (int)(prevPoint.x + mhw), (int)(prevPoint.y + mhh));
                beadImage.setBounds(marker);
                markerRect = new RectF(prevPoint.x - mhw, prevPoint.y - mhh, prevPoint.x + mhw, prevPoint.y + mhh);
                mapView.ensureVisible(markerRect);
                replayAnimation = new TranslateAnimation(0, pfxy.x - prevPoint.x, 0, pfxy.y - prevPoint.y);
                replayAnimation.setDuration((long)(delayTime * 1000));
                // Both deltas are absolute values, so the sizes given to initialize do not change
                // the movement.
                replayAnimation.initialize(20, 20, mapView.getWidth(), mapView.getWidth());
                replayAnimation.setAnimationListener(this);
                replayAnimation.startNow();
                prevPoint = pfxy;
                replayTrackTime = path.time;
                return;
            }
            replayTrackIndex++;
            replayTrackPoint = 0;
            replayHandler.removeCallbacks(nextPathStep);
            replayHandler.postDelayed(nextPathStep, 500);
            return;
        }
        replayAnimation = null;
    }

    /**
     * Renders the current map's track area to a bitmap for sharing, or returns null when the map
     * has no path. The path bounds plus a 10-unit margin are widened to at least size in each
     * direction, size being the view's shorter side divided by density; a 100-wide track with size
     * 360 moves left by 130 and becomes 360 wide. Edges are clamped at zero and the box is clipped
     * to the map image.
     */
    public Bitmap imageAttachment() {
        if (logPaths[mapIndex] != null) {
            int size;
            Drawable drawable = mapView.getDrawable();
            RectF itemBounds = new RectF();
            logPaths[mapIndex].computeBounds(itemBounds, false);
            itemBounds.inset(-10, -10);
            size = (int)(((mapView.getWidth() < mapView.getHeight()) ? mapView.getWidth() : mapView.getHeight()) / MainApplication.density);
            if (itemBounds.width() < size) {
                itemBounds.left -= (size - itemBounds.width()) / 2;
                if (itemBounds.left < 0)
                    itemBounds.left = 0;
                itemBounds.right = itemBounds.left + size;
            }
            if (itemBounds.height() < size) {
                itemBounds.top -= (size - itemBounds.height()) / 2;
                if (itemBounds.top < 0)
                    itemBounds.top = 0;
                itemBounds.bottom = itemBounds.top + size;
            }
            itemBounds.intersect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            Matrix matrix = mapView.getImageMatrix();
            // The view's own matrix: its zoom and scroll are put back once the crop is drawn.
            Matrix shown = new Matrix(matrix);
            // Translating the shared image matrix puts the crop's corner at the bitmap origin at
            // scale 1 while the view draws into the offscreen canvas.
            matrix.setTranslate(-itemBounds.left, -itemBounds.top);
            int width = (int)(itemBounds.right - itemBounds.left);
            int height = (int)(itemBounds.bottom - itemBounds.top);
            Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas barCanvas = new Canvas(newBitmap);
            mapView.draw(barCanvas);
            matrix.set(shown);
            return newBitmap;
        }
        return null;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // postAtFrontOfQueue runs the next step ahead of other queued messages, so the bead starts
        // its next leg right after this one ends.
        replayHandler.postAtFrontOfQueue(nextPathStep);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Every overlay is drawn in map coordinates after concatenating the image matrix, and the
     * final restore undoes that along with any marker rotation.
     */
    @Override
    public void onDelegateDraw(Canvas canvas) {
        drawLocatableObjects();
        canvas.save();
        canvas.concat(mapView.getImageMatrix());
        if (displayMode == VMODE_TRACKS) {
            if (trackBitmap != null)
                canvas.drawBitmap(trackBitmap, 0, 0, null);
            // The bead is drawn through the animation's transformation at the current time, and
            // invalidating its area on every frame keeps the view redrawing until the animation
            // ends.
            if (replayAnimation != null) {
                replayAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
                canvas.concat(mTransformation.getMatrix());
                beadImage.draw(canvas);
                invalidateMarkerRect(markerRect);
            }
        } else if (displayMode == VMODE_LOCATE) {
            if (!MainApplication.storage.loggingDownhill) {
                Drawable drawable;
                // Under hardware acceleration every path is drawn without the quickReject test; in
                // software drawing, paths wholly outside the canvas clip are skipped.
                boolean hAccel = canvas.isHardwareAccelerated();
                DictionaryList trails = DeviceConfig.getInstance().trailRuns;
                if (trails != null) {
                    String key = DeviceConfig.mapKeys[mapIndex];
                    for (Object obj : trails.items) {
                        Dictionary trail = (Dictionary) obj;
                        PathValue pathValue = (PathValue) trail.get(key);
                        if (pathValue != null) {
                            Path path = pathValue.path;
                            if (hAccel || !canvas.quickReject(path)) {
                                ConfigValue runStatus = trail.get("runStatus");
                                // A missing runStatus counts as open. Open trails draw only when
                                // groomed and the groomed switch is on, using groomedPaint for
                                // path kind 1 and trailPaint otherwise; closed trails draw with
                                // closedPaint when that switch is on.
                                if (runStatus == null || ((BoolValue) runStatus).boolValue()) {
                                    if (trail.getBoolean("groomed") && showGroomed) {
                                        if (pathValue.kind == 1)
                                            canvas.drawPath(path, DeviceConfig.groomedPaint);
                                        else
                                            canvas.drawPath(path, DeviceConfig.trailPaint);
                                    }
                                } else if (showClosed) {
                                    canvas.drawPath(path, DeviceConfig.closedPaint);
                                }
                            }
                        }
                    }
                }
                if (showLifts) {
                    // Badges scale with maxZoom/currentZoom like the marker: radius 8
                    // density-independent pixels times that factor, centered on the lift's first
                    // coordinate, and drawn only when that coordinate is positive.
                    float zoom = (float) mapView.getMaxZoom() / (float) mapView.getCurrentZoom();
                    float liftSize = 8.0f * MainApplication.density * zoom;
                    ArrayList<Dictionary> liftList = LiftsConfig.getInstance().lifts.items;
                    for (Object obj : liftList) {
                        Dictionary lift = (Dictionary) obj;
                        if (!lift.getBoolean("hidden") && lift.getBoolean("inFeed")) {
                            BoolValue mValue = (BoolValue) lift.get("map");
                            if (mValue != null && (int) mValue.longValue == mapIndex) {
                                DictionaryList coords = (DictionaryList) lift.get("coordinates");
                                if (coords != null) {
                                    PointF pointF = AppUtils.toPoint(coords.get(0));
                                    if (pointF.x > 0 && pointF.y > 0) {
                                        Rect liftArea = new Rect((int) (pointF.x - liftSize), (int) (pointF.y - liftSize), (int) (pointF.x + liftSize), (int) (pointF.y + liftSize));
                                        int status = lift.getInt("status");
                                        int textColor = LiftsConfig.statusColors[status];
                                        // The label follows the status: status 1 shows the wait
                                        // time with " min" moved to a second line, or a check mark
                                        // when there is none; statuses 0, 2, 3, 4 and 5 each get
                                        // their own symbol; any other value gets no label.
                                        if (status == 1) {
                                            String countStr = lift.getString("waitTime");
                                            if (countStr != null) {
                                                countStr = countStr.replace(" min", "\nmin");
                                                drawable = new LabelDrawable(countStr, 6.0f * zoom, textColor, liftArea);
                                            } else {
                                                drawable = new LabelDrawable("\u2713", 8.0f * zoom, textColor, liftArea);
                                            }
                                        } else if (status == 0) {
                                            drawable = new LabelDrawable("X", 8.0f * zoom, textColor, liftArea);
                                        } else if (status == 2) {
                                            drawable = new LabelDrawable("||", 8.0f * zoom, textColor, liftArea);
                                        } else if (status == 5) {
                                            drawable = new LabelDrawable("\u00BB", 8.0f * zoom, textColor, liftArea);
                                        } else if (status == 3) {
                                            drawable = new LabelDrawable("\u23FB", 8.0f * zoom, textColor, liftArea);
                                        } else if (status == 4) {
                                            drawable = new LabelDrawable("?", 8.0f * zoom, textColor, liftArea);
                                        } else
                                            drawable = null;
                                        Drawable[] drawables = null;
                                        // A filled oval with a ring in the status color sits under
                                        // the label; the ring width scales with zoom.
                                        GradientDrawable background = new GradientDrawable();
                                        background.setBounds(liftArea);
                                        background.setShape(GradientDrawable.OVAL);
                                        background.setColor(0xDDFFFFFF);
                                        background.setStroke((int)(3.0f * zoom), textColor);
                                        drawables = new Drawable[]{background, drawable};
                                        LayerDrawable layerDrawable = new LayerDrawable(drawables);
                                        layerDrawable.draw(canvas);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The location marker is resized for the current zoom on every frame, and only the
            // heading image is rotated, by currentHeading about the marker's center.
            if (markerRect != null) {
                configureMarkerRect();
                if (markerImage == headImage)
                    canvas.rotate(currentHeading, markerRect.centerX(), markerRect.centerY());
                markerImage.draw(canvas);
            }
        } else if (displayMode == VMODE_TRAILS) {
            Path path = logPaths[mapIndex];
            if (path != null) {
                // The layer covers the path bounds grown by 18 units on each side; stroke then
                // fill are drawn, with the area paints when the trail has a rect and the path
                // paints otherwise.
                path.computeBounds(outlineBounds, true);
                outlineBounds.inset(-18, -18);
                canvas.saveLayer(outlineBounds, outlinePaint);
                if (dictionary.map.containsKey("rect")) {
                    canvas.drawPath(logPaths[mapIndex], MapViewController.rectPaintStroke);
                    canvas.drawPath(logPaths[mapIndex], MapViewController.rectPaintFill);
                }
                else {
                    canvas.drawPath(logPaths[mapIndex], MapViewController.pathPaintStroke);
                    canvas.drawPath(logPaths[mapIndex], MapViewController.pathPaintFill);
                }
                canvas.restore();
            }
        }
        canvas.restore();
    }

    /**
     * Handles a fix projected onto mapIndex; only locate mode reacts, because the other modes set
     * logPaths. An on-map fix (x and y positive) on an unlocked view, or on the locked map,
     * updates the marker, hides it when the fix lies on another map, and dismisses the bounds
     * alert. Any other fix stores the location and, when showMe is set and no bounds alert is
     * open, shows the out-of-bounds alert. currentLocation always ends as the latest fix.
     */
    @Override
    public void newPoint(PointF pointF, int mapIndex, Location location) {
        if (logPaths == null) {
            if (pointF.x > 0 && pointF.y > 0 && (lockedMap < 0 || mapIndex == this.mapIndex)) {
                if (showMe)
                    setMap(mapIndex);
                if (mapIndex == this.mapIndex) {
                    if (Float.isNaN(currentHeading))
                        markerImage = beadImage;
                    else
                        markerImage = headImage;
                    markerPoint = pointF;
                    RectF accuracyRect = null;
                    // The accuracy box uses twice the reported accuracy clamped to 75 to 400
                    // meters: 10 m gives 75, 120 m gives 240 and 300 m gives 400.
                    if (location.getAccuracy() != currentLocation.getAccuracy() || showMe) {
                        float accuracy = location.getAccuracy() * 2.0f;
                        if (accuracy > 400)
                            accuracy = 400;
                        if (accuracy < 75)
                            accuracy = 75;
                        accuracyRect = new RectF(0, 0, horizontalPixelsPerMeter() * accuracy, verticalPixelsPerMeter() * accuracy);
                    }
                    // A requested jump centers on the fix once and clears showMe; otherwise the
                    // map scrolls only as far as needed to keep the marker visible.
                    if (showMe) {
                        mapView.centerOn(pointF.x, pointF.y);
                        configureMarkerRect();
                        showMe = false;
                    }
                    else {
                        configureMarkerRect();
                        mapView.ensureVisible(markerRect);
                    }
                }
                else
                    markerRect = null;
                pa.dismissAlert("BoundsAlert");
            }
            else {
                if (pa.fragmentManager.findFragmentByTag("BoundsAlert") == null) {
                    currentLocation = location;
                    if (showMe)
                        pa.showAlert(outOfBoundsAlert(), "BoundsAlert", true, true);
                }
            }
        }
        currentLocation = location;
    }

    @Override
    public void newHeading(float heading) {
        // Adding northRotation makes the heading relative to the map's drawn north, and only the
        // marker area is redrawn.
        currentHeading = northRotation() + heading;
        invalidateMarkerRect(markerRect);
    }

    @Override
    public void runModeChanged(int newSession, int oldSession) {
        pa.invalidateOptionsMenu();
        // When neither mode bit 1 nor 2 remains, the old marker area is invalidated before
        // markerRect is cleared, so the marker disappears on the next draw.
        if ((newSession & 3) == 0) {
            invalidateMarkerRect(markerRect);
            markerRect = null;
        }
    }

}
