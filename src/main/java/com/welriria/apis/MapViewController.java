/*
 * Fragment that shows a set of tiled map images, remembers a zoom and scroll "context" for each
 * map, and positions user callouts on an overlay. newInstance supplies the map list, onCreate
 * picks the starting map, and onCreateView builds or loads the per-map contexts and the map switch
 * buttons. Each layout pass is routed to handleLayoutPass, which sets the minimum zoom and
 * restores the saved context on the first pass after a resume, map load or configuration change.
 * Switching maps with setMap saves the old context before loading the new tiles, and onPause
 * writes all contexts and the current index to preferences.
 */
package com.welriria.apis;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.welriria.core.FadingPanel;
import com.welriria.core.MapView;

import app.main.MainActivity;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.MainApplication;
import plist.BoolValue;
import plist.Dictionary;
import plist.DictionaryList;
import mapping.CalloutView;
import geo.GridHit;
import mapping.MapTileDrawable;
import mapping.TileCache;
import widgets.ClickWrapper;
import events.MapListener;
import ui.TouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class MapViewController extends Fragment implements MapListener, View.OnLongClickListener, TouchListener {
    /**
     * The stroke paints draw in magenta. Their fill partners use CLEAR transfer mode, so drawing
     * with a fill paint erases pixels instead of painting them.
     */
    protected static final Paint pathPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected static final Paint pathPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final String kMapLocation = "mapLocation";
    public static final String kMapScale = "mapScale";
    protected static final String kLocatableCallout = "cview";
    protected static final String kLocatableUser = "uDic";
    protected static final String kLocatableAnnotation = "aview";
    protected static final String kLocatableSharedLocs = "sharedLocations";

    public static final String LOG_TAG = "MapViewController";
    /**
     * Length of contextInited, so map indices passed to setMap must stay below this.
     */
    public static final int MAXMAPCONTEXTS = 6;
    /**
     * Number of bottom bar buttons, and so the most maps that can be chosen from the bar.
     */
    public static final int MAXDISPLAYCONTEXTS = 4;
    protected static final Paint rectPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected static final Paint rectPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected MainActivity pa;
    protected int mapIndex;
    /**
     * Touch target size in pixels used by hit tests on the map.
     */
    public float HITSIZE = 40;
    protected MapView mapView;
    protected DictionaryList maps;
    protected DictionaryList contexts = null;
    public String kMapIndexType;
    public String kMapContextType;

    /**
     * Marks which maps have had their context used at least once; setMap sets the entry for the
     * map it leaves.
     */
    protected boolean[] contextInited = new boolean[MAXMAPCONTEXTS];
    protected boolean contextRestored;
    protected Dictionary mapDictionary;
    protected Bundle args;
    protected FadingPanel bottomBar;
    protected Button[] bottomButtons;
    /**
     * Negative when no map is locked; a locked map keeps the bottom bar hidden in showBars.
     */
    public int lockedMap;
    /**
     * Holds one entry per user callout, keyed by the kLocatable constants. Every entry is checked
     * against the current map index before it is drawn.
     */
    protected ArrayList<HashMap> calloutList = new ArrayList<>(60);
    static {
        // Stroke width grows with screen density, for example density 3 gives 10 * 3 / 1.5 = 20,
        // so the outline paint is 30 wide and the fill 20. The debug rectangle paints use a fifth
        // of that, 4, so their outline is 14.
        float strokeWidth = (10 * MainApplication.density) / 1.5f;
        float debugStrokeWidth = strokeWidth / 5.0f;
        pathPaintStroke.setStyle(Paint.Style.STROKE);
        pathPaintStroke.setStrokeCap(Paint.Cap.ROUND);
        pathPaintStroke.setColor(Color.MAGENTA);
        pathPaintStroke.setStrokeWidth(strokeWidth + 10);

        pathPaintFill.setStyle(Paint.Style.STROKE);
        pathPaintFill.setStrokeCap(Paint.Cap.ROUND);
        pathPaintFill.setStrokeWidth(strokeWidth);
        pathPaintFill.setAlpha(255);
        pathPaintFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        rectPaintStroke.setStyle(Paint.Style.STROKE);
        rectPaintStroke.setStrokeCap(Paint.Cap.ROUND);
        rectPaintStroke.setColor(Color.MAGENTA);
        rectPaintStroke.setStrokeWidth(10 + debugStrokeWidth);

        rectPaintFill.setStyle(Paint.Style.STROKE);
        rectPaintFill.setStrokeCap(Paint.Cap.ROUND);
        rectPaintFill.setStrokeWidth(debugStrokeWidth);
        rectPaintFill.setAlpha(255);
        rectPaintFill.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Counts layout passes since the last reset. handleLayoutPass does its setup only while the
     * value taken before incrementing is below 1.
     */
    private int layoutCount;
    private ViewGroupOverlay overlay;

    /**
     * Locking to a valid index also switches to that map; -1 only clears the lock.
     */
    public void setLockedMap(int mapNum) {
        lockedMap = mapNum;
        if (mapNum >= 0) setMapIndex(mapNum);
    }

    public MapViewController() {
        // The fragment is given an empty Bundle at construction so newInstance can write arguments
        // into args at once.
        setArguments(new Bundle());
        args = getArguments();
    }

    public static MapViewController newInstance(Dictionary resort) {
        MapViewController fragment = new MapViewController();
        fragment.args.putBoolean("rotatable", true);
        // The map list comes only from newInstance; onCreate and onCreateView read maps.items, so
        // a fragment made another way would have none.
        fragment.maps = new DictionaryList(resort);
        return fragment;
    }

    public MapView getMapView() {
        return mapView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pa has to be set before setMapIndex runs below, because setMapIndex updates pa.appBar.
        pa = (MainActivity) getActivity();
        args = getArguments();
        setHasOptionsMenu(true);

        setLockedMap(-1);
        // restore saved map index if any
        setMapIndex(savedInstanceState != null ? savedInstanceState.getInt(kMapIndexType) : AppPrefs.getIntPref(kMapIndexType));

        int nMaps = maps.items.size();
        for (int mapNum = 0; mapNum < nMaps; ++mapNum) {
            calloutList = new ArrayList<>(10);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The current zoom and scroll are saved before the new configuration is applied, so the
        // next layout pass can restore them.
        saveCurrentMapContext();
        super.onConfigurationChanged(configuration);
        // Starting at -1 while the app bar is showing lets two layout passes, -1 and then 0, run
        // the setup in handleLayoutPass instead of one.
        layoutCount = pa.appBar.isShowing() ? -1 : 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears every menu item, so this fragment adds no options of its own.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_resortmap, container, false);
        overlay = ((ViewGroup) view.findViewById(R.id.mapframe)).getOverlay();
        mapView = view.findViewById(R.id.imageview);
        mapView.setMaxZoom(MainApplication.density * 1);
        // Layout changes of the map view go through an ImageLayoutListener, which is where layout
        // passes reach this controller.
        mapView.addOnLayoutChangeListener(new ImageLayoutListener(this, 1));
        mapView.mapListener = this;
        mapButton = view.findViewById(R.id.mapbutton);
        mapButton.setOnClickListener(new ActionClickListener(this, 5));
        bottomBar = view.findViewById(R.id.bottombar);
        bottomButtons = new Button[MAXDISPLAYCONTEXTS];
        bottomButtons[0] = view.findViewById(R.id.mapbutton1);
        bottomButtons[1] = view.findViewById(R.id.mapbutton2);
        bottomButtons[2] = view.findViewById(R.id.mapbutton3);
        bottomButtons[3] = view.findViewById(R.id.mapbutton4);

        // load or create the contexts for maps
        contexts = (DictionaryList) AppPrefs.getXmlDocument(kMapContextType);
        if (contexts == null) {
            contexts = new DictionaryList(maps.items.size());
            for (Object item : maps.items) {
                Dictionary map = (Dictionary) item;
                Dictionary cntxt = new Dictionary();
                // set initial scale, and location based on defaultPosition and mapRect
                PointF pos = AppUtils.toPoint(map.get("defaultPosition"));
                RectF rcImage = AppUtils.toRect(map.get("mapRect"));
                // The default position is stored as a fraction of the map size. For example (500,
                // 300) on a 2000 by 1000 map rect becomes (0.25, 0.3).
                pos.x = pos.x / (rcImage.right - rcImage.left);
                pos.y = pos.y / (rcImage.bottom - rcImage.top);

                cntxt.put(kMapLocation, AppUtils.fromPoint(pos));
                // The initial scale is the map's default scale multiplied by screen density.
                cntxt.put((float) ((BoolValue) map.get("defaultScale")).value * MainApplication.density, kMapScale);

                contexts.add(cntxt);
            }
        }
        // Buttons are wired only when there are two or more maps. Slots past the map count are
        // hidden, and maps past the fourth get no button.
        if (maps.items.size() > 1) {
            for (int mapNum = 0; mapNum < MAXDISPLAYCONTEXTS; ++mapNum) {
                if (mapNum < maps.items.size()) {
                    Dictionary map = (Dictionary) maps.get(mapNum);
                    bottomButtons[mapNum].setOnClickListener(new OptionClickListener(this, mapNum, 1));
                    bottomButtons[mapNum].setText(map.getString("displayName"));
                }
                else
                    bottomButtons[mapNum].setVisibility(View.GONE);
            }
        }
        mapView.setOnCreateContextMenuListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        saveCurrentMapContext();
        // All contexts and the current index are written to preferences, so they survive after the
        // process ends.
        AppPrefs.putXml(kMapContextType, contexts);
        AppPrefs.putInt(mapIndex, kMapIndexType);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting the count makes the next layout pass set the minimum zoom and restore the
        // saved context again.
        layoutCount = 0;
        pa.showBarsTemporarily();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt(kMapIndexType, mapIndex);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void mapMoved() {
    }

    @Override
    public void onDelegateDraw(Canvas canvas) {
        // Callouts are placed again on every map draw, so they follow panning and zooming.
        drawLocatableObjects();
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    public void touched(MotionEvent event, PointF pos) {
        pa.toggleBars();
    }

    public void clearLocatableObjects() {
        calloutList.clear();
        overlay.clear();
    }

    public void drawLocatableObjects() {
        // The overlay is cleared and rebuilt from calloutList each time, which leaves out callouts
        // that belong to other maps.
        overlay.clear();
        for (HashMap imap : calloutList) {
            Dictionary userDic = (Dictionary) imap.get(kLocatableUser);
            if (((GridHit) userDic.get("rect")).index != mapIndex)
                continue;

            CalloutView cview = (CalloutView) imap.get(kLocatableCallout);
            MapView mView = cview.mapView;
            RectF rc = cview.frame;
            // The callout's stored top-left image point is converted to view coordinates for the
            // current zoom and scroll.
            PointF pt = mView.imageToViewPoint(rc.left, rc.top);
            int leftOffset = (int)(pt.x - cview.anchorX);
            // The callout is lifted by its height and shifted left by its anchor, so its anchor
            // sits on the point. For example, point (200, 500) with anchorX 30, height 60 and
            // padding 4 gives x = 174 and y = 444.
            int topOffset = (int) pt.y - cview.calloutHeight;
            int x = leftOffset + cview.contentView.getPaddingLeft();
            int y = topOffset + cview.contentView.getPaddingTop();
            cview.layout(x, y, x + cview.calloutWidth, y+ cview.calloutHeight);
            overlay.add(cview);
        }
    }

    /**
     * Returns null and adds nothing when the user's position is on a different map from the one
     * showing.
     */
    public CalloutView addLocatableObjectForUser(Dictionary user) {
        GridHit hit = (GridHit) user.get("rect");
        if (hit.index != mapIndex)
            return null;

        HashMap hmap = new HashMap();
        hmap.put(kLocatableUser, user);

        // callout anchored at the user's position on the map
        CalloutView cview = new CalloutView(pa, null, 0);
        cview.mode = 1;
        cview.handler = new Handler(Looper.getMainLooper());
        cview.mapView = mapView;
        PointF anchor = ((GridHit) user.get("rect")).point;
        // The frame is 80 by 80 image units starting at the user's point; only its top-left corner
        // is used when drawing.
        cview.frame = new RectF(anchor.x, anchor.y, anchor.x + 80.0F, anchor.y + 80.0F);
        LayoutInflater.from(pa).inflate(R.layout.callout, cview);
        cview.titleView = cview.findViewById(R.id.title);
        cview.titleView.setTypeface(null, CalloutView.titleStyle);
        cview.contentView = cview.findViewById(R.id.calloutContent);
        cview.setTitle(user.getString("name"));
        cview.setOnClickListener(new ClickWrapper(cview, 7));
        hmap.put(kLocatableCallout, cview);
        // Each entry also starts with an empty list for shared locations.
        hmap.put(kLocatableSharedLocs, new ArrayList(6));

        calloutList.add(hmap);
        return cview;
    }

    public void removeLocatableObject(HashMap hmap) {
        CalloutView cview = (CalloutView) hmap.get(kLocatableCallout);
        // The callout is removed from the overlay at once instead of waiting for the next redraw.
        overlay.remove(cview);
        calloutList.remove(hmap);
    }

    /**
     * Finds the first entry whose user name equals the given user's name, or returns null when
     * none matches.
     */
    public HashMap locatableObjectForUser(Dictionary user) {
        for (HashMap imap : calloutList) {
            Dictionary itemDic = (Dictionary) imap.get(kLocatableUser);
            String name = itemDic.getString("name");
            if (name.equals(user.getString("name"))) return imap;
        }
        return null;
    }

    public void loadMap(int mapNumber) {
        Dictionary mapDic = (Dictionary) maps.get(mapNumber);
        String baseName = mapDic.getString("baseName");
        RectF rect = AppUtils.toRect(mapDic.get("mapRect"));

        MapTileDrawable mapDrawable;
        // Toolbar visibility is noted before hiding the system bars, so it can be put back once
        // the drawable is in place.
        boolean overlayWasVisible = pa.toolbar != null && pa.toolbar.getVisibility() == View.VISIBLE;
        pa.setSystemBarsVisible(false);

        // Resetting the count makes the next layout pass apply the new map's minimum zoom and
        // saved context.
        layoutCount = 0;
        mapDrawable = new MapTileDrawable();
        mapDrawable.bounds = new Rect();
        Context mAppCtx = MainApplication.appContext;
        float tileSize = (float) ((BoolValue) MainApplication.storage.settings.get("tileSize")).value;
        // The map rect's right and bottom edges are used directly as the image width and height.
        float width = rect.right;
        float height = rect.bottom;
        mapDrawable.baseName = baseName;
        int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        // The tile cache gets a fifth of the maximum heap in kilobytes; a 256 MB heap gives 262144
        // / 5 = 52428.
        mapDrawable.cache = new TileCache(mapDrawable, maxMemory / 5, mAppCtx);
        mapDrawable.resources = mAppCtx.getResources();
        mapDrawable.tileSize = tileSize;
        // Columns are rounded up, so a partly filled last column is counted; a width of 5000 with
        // 512-pixel tiles gives ceil(9.77) = 10.
        mapDrawable.columns = Math.ceil(width / tileSize);
        mapDrawable.width = width;
        mapDrawable.height = height;
        mapView.setImageDrawable(mapDrawable);

        pa.setSystemBarsVisible(overlayWasVisible);

        mapDictionary = (Dictionary) maps.get(mapNumber);
        setActiveButton();
    }

    public void setActiveButton() {
        // Stops at both the map count and the button count, so a list with more than four maps
        // cannot go past the button array.
        for (int i = 0; i < maps.items.size() && i < MAXDISPLAYCONTEXTS; ++i) {
            int uiColor = i == mapIndex ? MainApplication.storage.tabSelectionColor : MainApplication.storage.barTintColor;
            bottomButtons[i].setTextColor(uiColor);
        }
    }

    protected ImageButton mapButton;
    public void setPopupEnabled(boolean yesno) {
        // With the setting on, the popup opens from the map button; with it off, it opens on a
        // long press of the map. Passing false turns off both.
        boolean hideMap = MainApplication.storage.settings.getBoolean("mapPopupFromIcon");
        mapButton.setVisibility(hideMap && yesno ? View.VISIBLE : View.GONE);
        mapView.setOnLongClickListener(hideMap || !yesno ? null : this);
    }

    @Override
    public void showBars(boolean visible) {
        int panel_count = 0;
        if (pa.fragmentManager != null)
            panel_count = pa.fragmentManager.getBackStackEntryCount();
        // System bars change only when no fragment is on the back stack and at least one layout
        // pass has run since the last reset.
        if (panel_count == 0 && layoutCount > 0) pa.setSystemBarsVisible(visible);
        if (maps.items.size() > 1 && lockedMap < 0 && bottomBar != null)
            bottomBar.setVisible(visible);
    }

    public void setMapIndex(int index) {
        mapDictionary = (Dictionary) maps.get(index);
        String title = mapDictionary.getString("displayName");
        // The app bar title is kept when the map has no display name.
        if (title != null && title.length() > 0)
            pa.appBar.setTitle(title);
        mapIndex = index;
    }

    public boolean configureContext() {
        // Returning true here makes handleLayoutPass skip restoring the saved context.
        return false;
    }

    public float northRotation() {
        // Reads the map's numeric setting through BoolValue.value; the same pattern is used for
        // the two scale getters below.
        return (float) ((BoolValue) mapDictionary.get("northRotation")).value;
    }

    public float verticalPixelsPerMeter() {
        return (float) ((BoolValue) mapDictionary.get("vPixelsPerMeter")).value;
    }

    public float horizontalPixelsPerMeter() {
        return (float) ((BoolValue) mapDictionary.get("hPixelsPerMeter")).value;
    }

    public void setMap(int map) {
        // Negative indices and the map already showing are ignored, so repeated taps do not reload
        // tiles.
        if (map < 0 || map == mapIndex) return;
        saveCurrentMapContext();
        contextInited[mapIndex] = true;

        if (!contextInited[map]) {
            // A map that has not been shown since the fragment was created is marked as not yet
            // restored.
            contextRestored = false;
        }
        setMapIndex(map);
        pa.supportInvalidateOptionsMenu();
        loadMap(mapIndex);
    }

    public void saveCurrentMapContext() {
        // Needs a context entry at mapIndex and a live mapView. Stores the current zoom and scroll
        // position as that map's context.
        Dictionary mapLoc = (Dictionary) contexts.get(mapIndex);
        mapLoc.put(kMapScale, new BoolValue(mapView.getCurrentZoom()));
        mapLoc.put(kMapLocation, AppUtils.fromPoint(mapView.getScrollPosition()));
    }

    public void restoreCurrentMapContext() {
        // Does nothing when there is no stored context for the current index.
        if (contexts.items.size() > mapIndex) {
            Dictionary mapLoc = (Dictionary) contexts.get(mapIndex);
            PointF scrollPosition = AppUtils.toPoint(mapLoc.get(kMapLocation));
            float zoomLevel = (float) ((BoolValue) mapLoc.get(kMapScale)).value;
            // The zoom is clamped first; a NaN zoom fails this comparison and is still caught by
            // the check below.
            if (zoomLevel < mapView.getMinZoom()) zoomLevel = mapView.getMinZoom();
            if (Float.isNaN(zoomLevel) || Float.isNaN(scrollPosition.x) || Float.isNaN(scrollPosition.y)) {
                Dictionary mapDic = (Dictionary) maps.get(mapIndex);
                PointF pos = AppUtils.toPoint(mapDic.get("defaultPosition"));
                // The fallback position is normalized by the drawable's size and paired with a
                // zoom equal to screen density.
                pos.x = pos.x / mapView.getDrawable().getIntrinsicWidth();
                pos.y = pos.y / mapView.getDrawable().getIntrinsicHeight();
                scrollPosition = pos;
                zoomLevel = MainApplication.density;
            }
            mapView.zoomTo(zoomLevel, scrollPosition.x, scrollPosition.y, mapView.scaleType);
        }
    }

    public void setMinScale() {
        Drawable mapDrawable = mapView.getDrawable();
        if (mapDrawable != null) {
            int mapWidth = mapDrawable.getIntrinsicWidth();
            int mapHeight = mapDrawable.getIntrinsicHeight();
            if (mapWidth > 0 && mapHeight > 0) {
                float hScale = mapView.getWidth() / (float)mapWidth;
                float vScale = mapView.getHeight() / (float)mapHeight;
                // The larger ratio is used so the map covers the whole view. For example, a 1080
                // by 1920 view over a 4000 by 3000 map gives 0.27 and 0.64, so the minimum zoom is
                // 0.64.
                float scale = hScale > vScale ? hScale : vScale;
                mapView.setMinZoom(scale);
                // The current zoom is raised if it is now below the new minimum.
                if (mapView.getCurrentZoom() < scale) mapView.setZoom(scale);
            }
        }
    }

    public static void handleLayoutPass(MapViewController controller) {
        // Post-increment compares the count from before this pass, so a count of 0 runs the setup
        // once and -1 runs it twice.
        int lc = controller.layoutCount++;
        if (lc < 1) {
            controller.setMinScale();
            if (!controller.configureContext()) {
                controller.restoreCurrentMapContext();
            }

            // Set after every setup pass, whether or not configureContext took over the restore.
            controller.contextRestored = true;
        }
    }

}
