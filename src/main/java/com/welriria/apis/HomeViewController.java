/*
 * Builds the home screen from a bundled plist chosen by season, then keeps a popup notice button
 * in step with the notice manager. setViews prunes the alert and banner sections when conditions
 * call for it and sets shared static styling on the cell and section base classes. It then adds a
 * header view per section and creates each cell by reflection from its cellType. A local broadcast
 * receiver, registered in onCreateView and dropped in onDestroyView, listens for tile and popup
 * message updates. Static accessors such as openFragment and refreshPopupNotice let other classes
 * reach private fields and methods.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welriria.cells.BaseCell;
import com.welriria.cells.ScrollingCell;
import com.welriria.cells.SectionBase;
import com.welriria.cells.SectionCell;
import com.welriria.cells.SectionDivider;
import com.welriria.core.HomeView;

import app.main.MainActivity;
import app.core2.AppSession;
import app.core2.AppUtils;
import app.core2.DateParser;
import app.core2.MainApplication;
import app.core2.NoticeManager;
import plist.BinaryData;
import plist.Dictionary;
import plist.DictionaryList;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;

public class HomeViewController extends Fragment {
    /**
     * Keys of the home plist; setViews reads several of the same names as string literals.
     */
    public static final String kHomeValueColor = "valueColor";
    public static final String kHomeTintColor = "tintColor";
    public static final String kHomeHeaderFooterColor = "headerFooterColor";
    public static final String kHomeHeaderFooterTintColor = "headerFooterTintColor";
    public static final String kHomeAlertSection = "alertSection";
    public static final String kHomeTileColor = "tileColor";
    public static final String kHomeBackground = "backgroundColor";
    public static final String kHomeFontHeader = "headerFont";
    public static final String kHomeFontStandard = "standardFont";
    public static final String kHomeFontTitle = "titleFont";
    public static final String kHomeSections = "sections";
    public static final String kHomeSectionHeader = "header";
    public static final String kHomeCells = "cells";
    public static final String kHomeInsets = "insets";
    public static final String kHomeItemSpacing = "itemSpacing";
    public static final String kHomeItemSeparation = "itemSeparation";
    public static final String kHomeLineSpacing = "lineSpacing";
    public static final String kHomeCellHeight = "cellHeight";
    public static final String kHomeCellRelHeight = "relHeight";
    public static final String kHomeCellMaxHeight = "maxHeight";

    public static final String LOG_TAG = "IconView";
    MainActivity pa;
    private View mainView;
    /**
     * Every cell built in setViews is kept here so onDestroyView can call unregister on each one.
     * setViews clears the list before rebuilding.
     */
    ArrayList<BaseCell> cells = new ArrayList<>(30);
    /**
     * Read and written only through the static accessors below.
     */
    private long lastClickTime;
    private View pButton;
    private TextView pButtonTitle;
    private ImageView pButtonImage;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it is active only while the
     * view exists.
     */
    private final BroadcastReceiver receiver = new ActionReceiver(this, 9);

    public static long getLastClickTime(HomeViewController controller) {
        return controller.lastClickTime;
    }

    public static View getMainView(HomeViewController controller) {
        return controller.mainView;
    }

    public static void setLastClickTime(HomeViewController controller, long lastClickTime) {
        controller.lastClickTime = lastClickTime;
    }

    public static void refreshPopupNotice(HomeViewController controller) {
        controller.updatePopupNotice();
    }

    /////////////////////////////////////////////////////////////////////////////
    public static HomeViewController newInstance(Dictionary opts) {
        HomeViewController fragment = new HomeViewController();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setViews and launchFragment both use pa, so it must be set here, before onCreateView
        // runs.
        pa = (MainActivity) getActivity();
    }

    /**
     * Shows the popup button when the notice manager has a popup notice. It displays the decoded
     * "imageData" when present and the "title" text otherwise, and hides the button when there is
     * no notice. It uses the views looked up in onCreateView, so it may only run after that point.
     */
    private void updatePopupNotice() {
        if (NoticeManager.getInstance().hasPopupNotice()) {
            Dictionary dict = NoticeManager.getInstance().popupNotice;
            pButton.setVisibility(View.VISIBLE);
            BinaryData imageData = (BinaryData) dict.get("imageData");
            if (imageData != null) {
                byte[] data = imageData.bytes;
                // If the bytes can't be decoded, BitmapFactory returns null and the image view
                // ends up empty.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                pButtonTitle.setVisibility(View.GONE);
                pButtonImage.setVisibility(View.VISIBLE);
                pButtonImage.setImageBitmap(bitmap);
            } else {
                pButtonTitle.setVisibility(View.VISIBLE);
                pButtonImage.setImageBitmap(null);
                pButtonTitle.setText(dict.getString("title"));
            }
        } else pButton.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.home, container, false);
        setViews(mainView);
        pButton = mainView.findViewById(R.id.popupButtonBack);
        pButtonTitle = mainView.findViewById(R.id.popupButtonLabel);
        pButtonImage = mainView.findViewById(R.id.popupButtonImage);
        pButtonImage.setOnClickListener(new NoticeClickListener(0));
        // Matches both the tile message and the popup message update actions.
        IntentFilter theFilter = new IntentFilter(".tileMessageUpdated");
        theFilter.addAction(".popupMessageUpdated");
        MainApplication.localBroadcaster.registerReceiver(receiver, theFilter);
        return mainView;
    }

    @Override
    public void onDestroyView() {
        MainApplication.localBroadcaster.unregisterReceiver(receiver);
        // Only cells that setViews created successfully are in this list, matching the receiver
        // unregistration above.
        for (BaseCell cell : cells) cell.unregister();
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.logScreenView("Action", "Home Screen");
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment frag = pa.secondaryFragment;
        // The secondary fragment takes precedence over the primary one. The no-internet alert
        // appears only when neither fragment exists and the network is unavailable.
        Fragment target = (frag != null) ? frag : pa.primaryFragment;
        if (target == null && !MainApplication.isNetworkAvailable()) {
            MainApplication.showNoInternetAlert("Unable to Refresh Data");
        }
        // Re-checks on every resume, so a notice that changed while the fragment was paused is
        // reflected.
        updatePopupNotice();
    }

    public static void openFragment(HomeViewController controller, Dictionary dict){
        controller.launchFragment(dict);
    }

    /**
     * Chooses what to open by key precedence. "baseExplainText" opens the matching page; otherwise
     * "action" handles only "emergency" by showing the alert; otherwise a non-empty "url" opens a
     * web view titled by "shortName". For example, a dictionary with both baseExplainText and url
     * takes the page route and its url is ignored. An action other than emergency does nothing.
     */
    private void launchFragment(Dictionary dict) {
        Fragment fragment = null;
        if (dict.getString("baseExplainText") != null) {
            int pageIndex = pa.indexOfPage(dict);
            // An index below zero means the page isn't in the activity's list, so nothing is
            // opened.
            if (pageIndex >= 0) fragment = pa.fragmentForPage((Dictionary) pa.pageList.get(pageIndex));
        }
        else if (dict.getString("action") != null) {
            if (dict.getString("action").equals("emergency")) pa.showEmergencyAlert();
        }
        else {
            String url = dict.getString("url");
            if (url != null && !url.isEmpty()) fragment = WebViewController.newInstance(dict.getString("url"), dict.getString("shortName"));
        }
        if (fragment != null) {
            // Camera pages are set to start at the dictionary's "camIndex" before being shown.
            if (fragment instanceof CamViewController) {
                ((CamViewController) fragment).currentPage = dict.getInt("camIndex");
            }
            pa.replaceFragment(fragment);
        }
    }

    /**
     * Loads "Home" or "Home_summer" depending on the season, trims sections, applies colours and
     * fonts, then rebuilds the scroller's children.
     */
    public void setViews(View mainView) {
        String boardID = MainApplication.storage.summer ? "Home_summer" : "Home";
        Dictionary dict = (Dictionary) AppUtils.loadPlist(null, boardID);

        String backgroundColor;

        // A missing value falls back to the theme colour further down.
        backgroundColor = dict.getString("backgroundColor");

        // Without a signed-in user the alert section is dropped
        if (AppSession.getInstance().alertMessage == null) {
            DictionaryList sections = (DictionaryList) dict.get("sections");
            // Only index 1 is checked, so the plist must hold at least two sections with the alert
            // section second. This step runs before the banner step, so removing section 0 there
            // can't shift the section tested here.
            if (((Dictionary) sections.get(1)).getBoolean("alertSection")) sections.remove(1);
        }
        NoticeManager listManager = NoticeManager.getInstance();
        boolean addBanner = false;
        if (listManager.bannerNotice != null) {
            try {
                Date now = new Date();
                Date start = DateParser.parse(listManager.bannerNotice.getString("startDate"));
                Date end = DateParser.parse(listManager.bannerNotice.getString("endDate"));
                // Both bounds are exclusive, so a notice whose start equals the current moment
                // isn't shown yet. Any exception while parsing leaves addBanner false, and the
                // banner section is then removed.
                addBanner = (now.after(start) && now.before(end));
            } catch (Exception e) {}
        }

        // Outside the banner's date range the leading banner cell is removed
        if (!addBanner) {
            DictionaryList sections = (DictionaryList) dict.get("sections");
            Dictionary sect = (Dictionary) sections.get(0);
            DictionaryList cells = (DictionaryList) sect.get("cells");
            // Only the first cell of the first section is inspected. When it is a BannerCell, the
            // entire first section is removed, not just that cell.
            Dictionary cell = (Dictionary) cells.get(0);
            String cellType = cell.getString("cellType");
            if ("BannerCell".equals(cellType)) sections.remove(0);
        }

        ImageView backImage = mainView.findViewById(R.id.backImage);
        backImage.setBackground(MainApplication.getDrawableByName(MainApplication.storage.summer ? "homebackground_summer" : "homebackground"));
        HomeView secScroller = mainView.findViewById(R.id.scroller);
        secScroller.getViewTreeObserver().addOnPreDrawListener(new LayoutPreDrawListener(secScroller, 0));
        secScroller.setViews(dict);

        mainView.setBackgroundColor(backgroundColor != null ? AppUtils.parseColor(backgroundColor) : MainApplication.storage.themeColor);

        // Everything assigned to BaseCell and SectionBase here is static and shared by every cell
        // and header, and it is set before the loop below constructs any of them. Missing colour
        // keys fall back as follows: tintColor to the orange_home colour, tileColor to the theme
        // colour, and valueColor to white.
        BaseCell.app = pa;
        String tintColor = dict.getString("tintColor");
        BaseCell.foregroundColor = tintColor != null ? AppUtils.parseColor(tintColor) : MainApplication.appContext.getColor(R.color.orange_home);
        String tileColor = dict.getString("tileColor");
        BaseCell.tileColor = tileColor != null ? AppUtils.parseColor(tileColor) : MainApplication.storage.themeColor;
        String valueColor = dict.getString("valueColor");
        BaseCell.valueColor = valueColor != null ? AppUtils.parseColor(valueColor) : MainApplication.appContext.getColor(R.color.white);
        BaseCell.setDefaultBackground();

        BaseCell.titleFace = AppUtils.loadTypeface(dict.getString("titleFont"));
        BaseCell.standardFace = AppUtils.loadTypeface(dict.getString("standardFont"));
        BaseCell.overlayFace = MainApplication.storage.getOverlayFont();
        SectionBase.defaultTypeface = AppUtils.loadTypeface(dict.getString("headerFont"));
        SectionBase.setDefaultTintColor(dict.getString("headerFooterTintColor"));
        SectionBase.setDefaultBackgroundColor(dict.getString("headerFooterColor"));
        Dictionary cellDict;
        String cellClassName;

        // Clearing both means a repeated call replaces the previous content instead of appending
        // to it.
        secScroller.removeAllViews();
        cells.clear();
        ArrayList sections = ((DictionaryList) dict.get("sections")).items;

        for (Object s : sections) {
            View sectHead;
            Dictionary sect = (Dictionary) s;
            Dictionary head = (Dictionary) sect.get("header");
            // A section without a "header" dictionary adds no header view, only its cells.
            if (head != null) {
                if (head.getBoolean("lineHeader")) {
                    sectHead = new SectionDivider(pa, head, true);
                    // A lineSpacing of zero or below falls back to the scroller's default. For
                    // example, 0 becomes defaultSpacing while 12 is used as is.
                    int separation = sect.getInt("lineSpacing");
                    if (separation <= 0) separation = secScroller.defaultSpacing;
                    ((SectionDivider) sectHead).setSize(separation);
                }
                else {
                    SectionCell cell = new SectionCell(pa, R.layout.home_section, head);
                    TextView title = cell.findViewById(R.id.title);
                    TextView center = cell.findViewById(R.id.label);
                    TextView subTitle = cell.findViewById(R.id.subTitle);
                    ImageView icon0 = cell.findViewById(R.id.image1);
                    ImageView icon1 = cell.findViewById(R.id.image2);
                    ImageView icon2 = cell.findViewById(R.id.image3);
                    ImageView icon3 = cell.findViewById(R.id.image4);
                    title.setText(head.getString("leftText"));
                    center.setText(head.getString("centerText"));
                    subTitle.setText(head.getString("rightText"));
                    // Font and tint are applied only when set; a null typeface or a tintColor of 0
                    // leaves the layout's own styling.
                    if (SectionBase.defaultTypeface != null) {
                        title.setTypeface(SectionBase.defaultTypeface);
                        center.setTypeface(SectionBase.defaultTypeface);
                        subTitle.setTypeface(SectionBase.defaultTypeface);
                    }
                    if (cell.tintColor != 0) {
                        title.setTextColor(cell.tintColor);
                        center.setTextColor(cell.tintColor);
                        subTitle.setTextColor(cell.tintColor);
                    }
                    // Each of the four image slots is made visible only when its name is present
                    // in the header; the others keep their layout visibility.
                    String drawableName = head.getString("image1");
                    if (drawableName != null) {
                        icon0.setImageDrawable(MainApplication.getDrawableByName(drawableName));
                        icon0.setVisibility(View.VISIBLE);
                    }
                    drawableName = head.getString("image2");
                    if (drawableName != null) {
                        icon1.setImageDrawable(MainApplication.getDrawableByName(drawableName));
                        icon1.setVisibility(View.VISIBLE);
                    }
                    drawableName = head.getString("image3");
                    if (drawableName != null) {
                        icon2.setImageDrawable(MainApplication.getDrawableByName(drawableName));
                        icon2.setVisibility(View.VISIBLE);
                    }
                    drawableName = head.getString("image4");
                    if (drawableName != null) {
                        icon3.setImageDrawable(MainApplication.getDrawableByName(drawableName));
                        icon3.setVisibility(View.VISIBLE);
                    }
                    sectHead = cell;
                }
                // The header is added before the section's cells, so it sits above them in the
                // scroller.
                secScroller.addView(sectHead);
            }

            ArrayList cellsList = ((DictionaryList) sect.get("cells")).items;
            for (Object c : cellsList) {
                cellDict = (Dictionary) c;
                cellClassName = cellDict.getString("cellType");
                // Cell views are instantiated by class name from the plist's cellType
                try {
                    // cellType must be a simple class name in com.welriria.cells. The class
                    // needs a public (Context, Dictionary) constructor and must extend BaseCell.
                    // Otherwise the exception is caught, logged, and that cell is skipped.
                    Class cellClass = Class.forName("com.welriria.cells." + cellClassName);
                    Constructor ctor = cellClass.getConstructor(Context.class, Dictionary.class);
                    Object object = ctor.newInstance(new Object[]{pa, cellDict});
                    BaseCell aCell = (BaseCell) object;
                    // Scrolling cells get no tap listener; every other cell's button passes its
                    // own cell dictionary to PopupActionListener.
                    if (!(aCell instanceof ScrollingCell)) aCell.button.setOnClickListener(new PopupActionListener(this, cellDict, 0));
                    // The tag keeps the source dictionary attached to the view.
                    aCell.setTag(cellDict);
                    secScroller.addView(aCell);
                    // Only cells built without an exception reach this list, so onDestroyView
                    // unregisters exactly those.
                    cells.add(aCell);
                } catch (Exception e) {
                    Log.e("++++", "Can't load " + cellClassName + " cell");
                }
            }
        }
        // Layout is requested once, after every child has been added.
        secScroller.requestLayout();
    }
}
