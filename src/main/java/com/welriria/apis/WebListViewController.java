/*
 * Shows a one-section list of web links read from a plist whose name arrives in the fragment
 * arguments. onCreate loads the plist and takes the cell type, icon flag and "webList" items from
 * it. The cell type chooses the row holder for every row. After layout, a pre-draw listener calls
 * computeHeightScale, which stretches rows to fill the screen when the content is shorter than the
 * view. Taps on rows and buttons first try the activity's openLink and otherwise open a
 * WebViewController with the item's url and name.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core2.AppUtils;
import app.core2.MainApplication;

import plist.Dictionary;
import plist.DictionaryList;

public class WebListViewController extends SectionedListController {
    public static final String LOG_TAG = "WebListView";

    private int cellHeight;
    private String cellType;
    private float heightScale;
    private Dictionary listDictionary;
    View mView;
    private boolean templateIcons;
    private DictionaryList webList;


    /**
     * Only the plist name is stored; the list itself is loaded in onCreate.
     */
    public static WebListViewController newInstance(Dictionary dictionary) {
        WebListViewController fragment = new WebListViewController();
        fragment.args.putString("propertyList", dictionary.getString("propertyList"));
        return fragment;
    }

    /**
     * Static accessors used by the row holders to size and style cells.
     */
    public static int getCellHeight(WebListViewController controller) {
        return controller.cellHeight;
    }

    public static float getHeightScale(WebListViewController controller) {
        return controller.heightScale;
    }

    public static boolean isTemplateIcons(WebListViewController controller) {
        return controller.templateIcons;
    }

    /**
     * When the scroll range is shorter than the visible height, rows are scaled up: 1000 px
     * available, an 800 px range and 5 items give a scale of 1.25 and a cell height of 200. In
     * that case it redraws, turns off overscroll and returns false; otherwise it returns true.
     */
    public boolean computeHeightScale() {
        int available = recyclerView.getHeight() - recyclerView.getPaddingTop();
        int range = recyclerView.computeVerticalScrollRange();
        // The item count check keeps the cell height division from dividing by zero.
        if (available > range && webList.items.size() > 0) {
            heightScale = (float) available / (float) range;
            cellHeight = available / webList.items.size();
            rootAdapter.notifyDataSetChanged();
            recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            return false;
        }
        return true;
    }

    public Dictionary dictionaryForSectionRow(IndexPath indexPath) {
        return webList.getDictionary(indexPath.row);
    }

    @Override
    public BaseRowHolder holderForType(int i) {
        // The view type argument is ignored; cellType alone decides, and any value other than
        // "ImageCell" or "ButtonCell" gets a RowViewHolder.
        if (cellType.equals("ImageCell"))
            return new ImageCellHolder(this, 4);
        if (cellType.equals("ButtonCell"))
            return new ListRowHolder(this);
        return new RowViewHolder(this, 5);
    }

    @Override
    public int numberOfRowsInSection(int section) {
        return webList.items.size();
    }

    @Override
    public int numberOfSections() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scale starts at 1 and changes only if computeHeightScale finds spare height.
        heightScale = 1.0f;
        listDictionary = (Dictionary) AppUtils.loadPlist(null, args.getString("propertyList"));
        cellType = listDictionary.getString("cellType");
        templateIcons = listDictionary.getBoolean("templateIcons");
        webList = (DictionaryList) listDictionary.get("webList");
        // Image and button cells are drawn without separators.
        if (cellType.equals("ImageCell") || cellType.equals("ButtonCell")) {
            showSeparator = false;
        }
        configureFromDictionary(listDictionary);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);
        mView.getViewTreeObserver().addOnPreDrawListener(new LayoutPreDrawListener(this, 1));
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.logScreenView("Activity", args.getString("pageTitle"));
    }

    @Override
    public void tappedAt(IndexPath indexPath) {
        Dictionary dictionary = dictionaryForSectionRow(indexPath);
        // openLink is tried first; only when it returns false is the url opened in an in-app web
        // view titled with the item's name.
        if (!pa.openLink(dictionary)) {
            WebViewController web = WebViewController.newInstance(dictionary.getString("url"), dictionary.getString("name"));
            pa.replaceFragment(web);
        }
    }

    @Override
    public void tappedButtonAt(IndexPath indexPath, String tag) {
        // The button tag is not used; buttons act like a tap on their row.
        Dictionary button = dictionaryForSectionRow(indexPath);
        if (!pa.openLink(button)) {
            WebViewController web = WebViewController.newInstance(button.getString("url"), button.getString("name"));
            pa.replaceFragment(web);
        }
    }

}
