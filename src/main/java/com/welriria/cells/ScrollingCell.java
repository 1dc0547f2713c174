/*
 * Tile showing a scrolling row or column of child cells, one per entry of its "buttons" list, with
 * a SectionDivider between entries. The constructor chooses the vertical or horizontal layout,
 * formats the upper and lower titles, and calls update. For camera cells update first resizes the
 * list to the camera count, and then rebuilds every child through setCells. A tap on a child goes
 * through CellClickListener to launchFragment, which opens a page, an emergency alert or a web
 * view.
 */
package com.welriria.cells;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core2.AppUtils;
import app.core2.CamManager;
import app.core2.MainApplication;

import com.welriria.apis.CamViewController;
import com.welriria.apis.WebViewController;
import com.welriria.core.ScrollingCellView;

import java.util.ArrayList;

import plist.BoolValue;
import plist.Dictionary;
import plist.DictionaryList;

public class ScrollingCell extends BaseCell {

    public static final String kHomeCellScrollVertical = "scrollVertical";
    public static final String kHomeCellButtonWidth = "buttonWidth";
    public static final String kHomeCellButtonRelWidth = "buttonRelWidth";
    public static final String kHomeCellButtonHeight = "buttonHeight";
    public static final String kHomeCellLowerTitle = "lowerTitle";
    public static final String kHomeCellButtons = "buttons";
    public static final String kHomeCellButtonsFitWidth = "fitWidth";
    public static final String kHomeCellButtonsFitHeight = "fitHeight";
    public static final String kHomeCellItemSeparation = "itemSeparation";

    /**
     * Entries from the "buttons" key; update resizes them for camera cells, and setCells builds
     * one child per entry.
     */
    DictionaryList buttonArray;
    /**
     * Class name in this package used for entries without their own cellType; "CamImageCell" also
     * turns on the camera handling.
     */
    String allCellsType;
    public ScrollingCellView contentView;
    /**
     * Children of the latest build, in order; setCells replaces the list on each build.
     */
    ArrayList<BaseCell> cells;
    boolean isVertical;
    /**
     * elapsedRealtime of the last accepted tap, written by CellClickListener.
     */
    long lastClickTime;

    public ScrollingCell(Context ctx) {
        super(ctx);
    }

    public ScrollingCell(Context ctx, Dictionary _dictionary) {
        super(ctx, _dictionary.getBoolean(kHomeCellScrollVertical) ? R.layout.cell_vertical_scroll : R.layout.cell_scroll, _dictionary);

        TextView lowerTitle = (TextView) findViewById(R.id.lowerTitle);
        contentView = (ScrollingCellView) findViewById(R.id.buttonLayout);
        if (_dictionary.get(kHomeCellTitle) != null)
            formatTitle(title, kHomeCellTitle);
        if (_dictionary.get(kHomeCellLowerTitle) != null)
            formatTitle(lowerTitle, kHomeCellLowerTitle);
        if (_dictionary.map.containsKey(kHomeCellTitleBackgroundColor)) {
            int color = AppUtils.parseColor(_dictionary.getString(kHomeCellTitleBackgroundColor));
            title.setBackgroundColor(color);
            lowerTitle.setBackgroundColor(color);
        }

        isVertical = _dictionary.getBoolean(kHomeCellScrollVertical);
        this.buttonArray = (DictionaryList)dictionary.get(kHomeCellButtons);
        allCellsType = dictionary.getString("buttonType");
        // Camera tiles also listen for camera-list changes, and no other scrolling cell registers
        // the receiver.
        if ("CamImageCell".equals(allCellsType)) {
            filter.addAction(CamManager.CAMS_UPDATED_ACTION);
            MainApplication.localBroadcaster.registerReceiver(receiver, filter);
        }
        update(null);
    }

    /**
     * Rebuilds every child from buttonArray. An entry's class is its cellType, else allCellsType,
     * loaded by name from this package and built with app through its (Context, Dictionary)
     * constructor. Without either it becomes a SimpleCell. A failing entry is logged and skipped.
     */
    private void setCells() {

        // The cells of the last build are released before they are thrown away.
        if (cells != null) for (BaseCell c : cells) c.unregister();
        contentView.removeAllViews();
        cells = new ArrayList<>(30);
        String cellName;

        for (Dictionary buttonDict : buttonArray.items) {

            // Dividers go only between cells, so the first cell built gets none. Each divider
            // takes its entry's own "header" dictionary.
            if (cells.size() > 0) {
                SectionDivider divider = new SectionDivider(app, (Dictionary)buttonDict.get("header"), isVertical);
                contentView.addView(divider);
            }

            try {
                cellName = buttonDict.getString(kHomeCellType);
                if (cellName == null)
                    cellName = allCellsType;
                BaseCell newCell = cellName != null ? (BaseCell)Class.forName("com.welriria.cells." + cellName).getConstructor(Context.class, Dictionary.class).newInstance(app, buttonDict) :
                        new SimpleCell(app, buttonDict);
                // Each button gets a listener bound to its own entry. A child layout without
                // cell_item_button throws here, and that entry is skipped like any other failure.
                newCell.button.setOnClickListener(new CellClickListener(this, buttonDict));
                contentView.addCell(newCell);
                cells.add(newCell);
            } catch (Exception e) {
                // The divider added for this entry goes with it.
                if (cells.size() > 0) contentView.removeViewAt(contentView.getChildCount() - 1);
                Log.e("++++", "Can't load scrolling buttons");
            }
        }
    }

    /**
     * Static entry point used by CellClickListener.
     */
    public static void onCellClick(ScrollingCell cell, Dictionary buttonDict) {
        cell.launchFragment(buttonDict);
    }

    /**
     * Cases, first match wins: an entry matching a page opens that page's fragment. Otherwise an
     * "action" of "emergency" shows the emergency alert and any other action opens nothing.
     * Otherwise a web view opens on the entry's url, titled with its shortName. A camera view also
     * gets the entry's camIndex as its starting page.
     */
    private void launchFragment(Dictionary buttonDict) {
        int pageIndex = app.indexOfPage(buttonDict);
        Fragment frag = null;
        if (pageIndex >= 0)
            frag = app.fragmentForPage((Dictionary)app.pageList.get(pageIndex));
        else if (buttonDict.getString("action") != null) {
            if (buttonDict.getString("action").equals("emergency"))
                app.showEmergencyAlert();
        } else {
            frag = WebViewController.newInstance(buttonDict.getString("url"), buttonDict.getString("shortName"));
        }

        if (frag instanceof CamViewController)
            ((CamViewController) frag).currentPage = buttonDict.getInt("camIndex");
        if (frag != null)
            app.replaceFragment(frag);
    }

    /**
     * Gives every divider a thickness of size dp. Its line gets tintColor only when the cell right
     * after it has a "header" dictionary, and is transparent (0) otherwise. The cast depends on
     * each divider being followed by a cell, which setCells keeps.
     */
    public void configureSeparator(float size) {
        int cnt = contentView.getChildCount();
        for (int i = 0; i < cnt; ++ i) {
            View view = contentView.getChildAt(i);
            if (view instanceof SectionDivider) {
                Dictionary header = (Dictionary)((BaseCell)contentView.getChildAt(i + 1)).dictionary.get("header");
                SectionDivider div = (SectionDivider) view;
                div.divider.setBackgroundColor(header != null ? tintColor : 0);
                div.setSize(size);
            }
        }
    }

    @Override
    public void update(Intent intent) {
        // The list is made to hold max(camera count, 2) entries. Missing entries are copies of the
        // first with camIndex set to their position, and extra ones are cut from the end. For
        // example, 3 cameras and 1 entry add entries with camIndex 1 and 2. Growing needs at least
        // one entry to copy.
        if ("CamImageCell".equals(allCellsType)) {
            // one button per camera, at least two
            int numCams = Math.max(CamManager.getInstance().cams.items.size(), 2);
            while (buttonArray.items.size() < numCams) {
                Dictionary dict = (Dictionary)buttonArray.get(0).copy();
                dict.put("camIndex", new BoolValue(buttonArray.items.size()));
                buttonArray.add(dict);
            }
            while (buttonArray.items.size() > numCams)
                buttonArray.remove(buttonArray.items.size() - 1);
            for (Dictionary buttonDict : buttonArray.items)
                buttonDict.remove(kHomeCellShortName);
        }
        setCells();
    }

    /**
     * Releases every child's receivers and then this cell's own.
     */
    @Override
    public void unregister() {
        for (BaseCell c : cells)
            c.unregister();
        MainApplication.localBroadcaster.unregisterReceiver(receiver);
    }

}
