/*
 * Abstract fragment that lays a sectioned data model out on one flat RecyclerView through a
 * SectionedAdapter. Subclasses supply section and row counts, row holders and tap handling, and
 * the base gives empty or false defaults for headers, footers, editing and accessories.
 * configureFromDictionary and the enabling setters change fields that onCreateView reads, so they
 * must run before it. onCreateView inflates resID, optionally wires pull-to-refresh, and installs
 * a ManagedRecyclerView as touch listener, ItemTouchHelper callback and swipe helper before
 * building the adapter. Helpers turn an IndexPath into a flat position with
 * rootAdapter.rowToPosition, and an optional local broadcast receiver is registered and
 * unregistered with the view.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core2.MainApplication;
import app.main.MainActivity;
import plist.Dictionary;
import swipe.SwipeHelper;
import ui.ScrollUpCallback;

import java.util.ArrayList;

/** Base class for controllers that rely on a sectioned tableview adapter */
public abstract class SectionedListController extends androidx.fragment.app.Fragment implements View.OnClickListener {
    public static final String kPlistKey = "propertyList";
    public static final String kBackgroundImage = "backgroundImage";

    /**
     * Negative view-type codes for items that are not data rows, such as headers, footers and the
     * table header; viewTypeAt returns 0 for rows by default.
     */
    protected static final int AUTOMATICHEADER = -101;
    protected final static int DEFAULTSECTIONHEADER = -102;
    protected final static int EMPTYSECTIONHEADER = -103;
    protected final static int SECTIONFOOTER = -104;
    protected final static int EMPTYSECTIONFOOTER = -105;
    protected final static int TABLEHEADER = -106;

    /**
     * When true and no background image is set, onCreateView paints the list in the theme color
     * and sets prefersOpaqueCells. collapsibleSections is reallocated, all false, on each
     * resetAdapter.
     */
    protected boolean collapsible;
    protected boolean[] collapsibleSections;

    protected RecyclerView recyclerView;

    protected MainActivity pa;
    protected Bundle args;
    /**
     * Row click listener; it is this fragment, whose onClick does nothing unless a subclass
     * overrides it.
     */
    protected final View.OnClickListener listener = this;
    protected int resID;
    protected LayoutInflater vInflater;
    protected SectionedAdapter rootAdapter;
    protected Drawable moreImage;

    protected boolean isGrouped = false;
    protected boolean showFirstHeader = false;
    protected boolean showSeparator = true;
    protected boolean prefersOpaqueCells;

    protected int defaultTintColor = MainApplication.instance.getColor(R.color.theme_color);
    protected static final int USERBASEHEADER = -50;
    private String backgroundImageName;
    private int backgroundResourceID;

    private boolean tableHeaderEnabled = false;
    private String headerImage;
    private String headerText;
    private boolean headersEnabled = true;
    private boolean footersEnabled = false;
    private boolean refreshEnabled = false;
    private SwipeHelper swipeHelper;

    // view objects
    protected SwipeRefreshLayout refreshView;
    private long lastClickTime;
    public BroadcastReceiver lReceiver;
    protected IntentFilter lFilter;

    /**
     * An empty Bundle is attached at once so getArguments is non-null; onCreate reads args again
     * to pick up any bundle set after construction.
     */
    public SectionedListController() {
        setArguments(new Bundle());
        this.args = this.getArguments();
    }

    /**
     * Static accessors expose the private fields of a given controller to other classes in the
     * package.
     */
    public static void setLastClickTime(SectionedListController controller, long value){ controller.lastClickTime = value;}
    public static long getLastClickTime(SectionedListController controller){ return controller.lastClickTime;}

    public static boolean getHeadersEnabled(SectionedListController controller){ return controller.headersEnabled;}
    public static boolean getFootersEnabled(SectionedListController controller){ return controller.footersEnabled;}
    public static boolean getTableHeaderEnabled(SectionedListController controller){ return controller.tableHeaderEnabled;}
    public static String getHeaderImage(SectionedListController controller){ return controller.headerImage;}
    public static String getHeaderText(SectionedListController controller){ return controller.headerText;}
    public static SwipeHelper getSwipeHelper(SectionedListController controller){ return controller.swipeHelper;}

    public abstract int numberOfSections ();

    public abstract int numberOfRowsInSection (int section);

    /**
     * A null config changes nothing. Otherwise the background image name is replaced, even by
     * null. Any "headerView" value turns the table header on and reads its text and image; without
     * it the table-header fields are left as they were.
     */
    public void configureFromDictionary (Dictionary config) {
        if (config != null) {
            this.backgroundImageName = config.getString(kBackgroundImage);
            if (config.getString("headerView") != null) {
                this.tableHeaderEnabled = true;
                this.headerText = config.getString("headerText");
                this.headerImage = config.getString("headerImage");
            }
        }
    }

    public abstract void tappedAt (IndexPath position);

    public abstract BaseRowHolder holderForType (int pos);
    public int headerTypeForSection(int section) { return AUTOMATICHEADER;}
    public BaseRowHolder headerForType(int pos) { return null; }

    /**
     * A null path or a negative row means the holder is not a data row, so it is never editable.
     */
    public boolean canEditItem(RecyclerView.ViewHolder holder) {
        IndexPath path = ((BaseRowHolder)holder).currentRow();
        if (path != null && path.row >= 0) {
            return this.canEditItemAt(path);
        }
        return false;
    }

    public boolean canEditItemAt (IndexPath path) {
        return false;
    }

    public void removeItemAt (IndexPath path){
    }

    public int viewTypeAt (IndexPath path) {
        return 0;
    }

    public void tappedAccessoryAt (IndexPath path){
    }

    /**
     * Returns the title to be used in the section header
     */
    public String titleForHeaderInSection (int section) {
        return null;
    }

    public String titleForFooterInSection (int section) {
        return null;
    }

    public void tappedHeaderAt (int section) { }

    public void tappedButtonAt (IndexPath path, String key){ }

    /**
     * Counts are recomputed before notifying so the adapter reports the new sizes; the loading
     * spinner is then hidden.
     */
    public void dataUpdated () {
        this.rootAdapter.recomputeCounts();
        this.rootAdapter.notifyDataSetChanged();
        MainApplication.showSpinner(null);
    }

    /**
     * Gets called when user starts a pull-to-refresh
     */
    public void startRefresh() {

    }

    /**
     * pos is a flat adapter position, not a section/row pair.
     */
    public void reloadRowAtPosition(int pos) {
        this.rootAdapter.notifyItemRangeChanged(pos, 1, null);
    }

    /**
     * Drops all collapse state and builds a new adapter sized to the current section count; it
     * needs recyclerView, so it only works after onCreateView.
     */
    public void resetAdapter() {
        this.collapsibleSections = new boolean[this.numberOfSections()];
        this.rootAdapter = new SectionedAdapter(this);
        this.recyclerView.setAdapter(this.rootAdapter);
    }

    /**
     * Gets called by user any time after startRefresh().
     * Typically the user would call this to tell the framework
     * it can stop the fancy spinner icon.
     */
    public void endRefresh() {
        if (this.refreshView != null) {
            this.refreshView.setRefreshing(false);
        }
    }

    /** Set whether headers are displayed for each section. Call before onCreateView() to take effect.
     @param enable Pass true to see headers
     */
    public void headersEnabled (boolean enable) {
        this.headersEnabled = enable;
    }

    /** Set whether footers are displayed for each section. Call before onCreateView() to take effect.
     @param enable Pass true to see footers
     */
    public void footersEnabled (boolean enable) {
        this.footersEnabled = enable;
    }

    /** Tell the controller whether it should show a table header view or not. Call before onCreateView() to
     * take effect.
     @param enable Boolean indicating whether the table header view should be shown (default = NO)
     */
    public void tableHeaderEnabled (boolean enable) {
        this.tableHeaderEnabled = enable;
    }

    /**
     * Returns null when the row has no bound view, for example when it is scrolled off screen.
     */
    public BaseRowHolder viewForSectionRow (IndexPath indexPath) {
        int flatRow = this.rootAdapter.rowToPosition(indexPath);
        return (BaseRowHolder) this.recyclerView.findViewHolderForAdapterPosition(flatRow);
    }

    /**
     * Tells the controller whether it should implement Pull-to-Refresh.
     * Call before onCreateView() to take effect.
         @param enable Whether to enable pull-to-refresh (default NO)
     */
     public void refreshEnabled (boolean enable){
         this.refreshEnabled = enable;
     }


    public void scrollToSectionRow (IndexPath path) {
        int flatRow = this.rootAdapter.rowToPosition(path);
        this.recyclerView.scrollToPosition(flatRow);
    }

    public void cancelDelete(IndexPath indexPath) {
        int row = this.rootAdapter.rowToPosition(indexPath);
        this.rootAdapter.notifyItemRangeChanged(row, 1, null);
    }

    /**
     * Walks to the section's first row: start after the leading items and one header, then add
     * each earlier section's rows, footer and next header. Example: leadingCount 1, headerRows 1,
     * footerRows 0, sizes [3,2,4], section 2 gives 2, then 6, then 9; stepping back gives 8, the
     * section's header.
     */
    public void reloadSection (int section) {
        if (section < 0) {
            return;
        }

        int pos = this.rootAdapter.leadingCount + this.rootAdapter.headerRows;
        int i;
        for (i = 0; i < this.rootAdapter.sectionSizes.length;i++) {
            int sectionSize = this.rootAdapter.sectionSizes[i];
            if (i == section) {
                break;
            }
            pos += sectionSize + this.rootAdapter.footerRows + this.rootAdapter.headerRows;
        }

        // A section past the last one throws, with the computed position as the index.
        if (i >= this.rootAdapter.sectionSizes.length){
            throw new ArrayIndexOutOfBoundsException(pos);
        }

        // step back to the section header
        pos--;
        // The old size is read before recomputeCounts. The header and old rows are removed, then
        // the header and new rows are inserted at the same position, with totalCount lowered first
        // to match the removal.
        int oldRows = this.rootAdapter.sectionSizes[section] + 1;
        this.rootAdapter.totalCount -= oldRows;
        this.rootAdapter.notifyItemRangeRemoved(pos, oldRows);
        // adjust sizes
        this.rootAdapter.recomputeCounts();
        int numRows = this.numberOfRowsInSection(section) + 1;
        // redraw
        this.rootAdapter.notifyItemRangeInserted(pos, numRows);
    }

    /**
     * Same as reloadRowAtPosition, but for a section/row pair.
     */
    public void reloadRow (IndexPath row) {

        int pos = this.rootAdapter.rowToPosition(row);
        this.rootAdapter.notifyItemRangeChanged(pos, 1, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The host activity must be a MainActivity.
        this.pa = (MainActivity) this.getActivity();
        this.args = this.getArguments();
        this.moreImage = MainApplication.instance.getDrawable(R.drawable.baseline_more_vert_24);
        // The default layout; a subclass can set another after calling super.onCreate, before
        // onCreateView inflates it.
        this.resID = R.layout.content_base_list;
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The options menu is built by the host activity.
        pa.onCreateOptionsMenu(menu);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Registered here and unregistered in onDestroyView, so the receiver lives only while the
        // view exists.
        if (lReceiver != null)
            MainApplication.localBroadcaster.registerReceiver(lReceiver, lFilter);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(this.resID, container, false);
        // refreshView is looked up only when refresh is enabled; otherwise it stays null, which
        // endRefresh checks for.
        if (this.refreshEnabled){
            this.refreshView = (SwipeRefreshLayout)view.findViewById(R.id.pull_to_refresh);
            // custom spinner offsets
            this.refreshView.setProgressViewOffset(false, 0, 180);
            this.refreshView.setEnabled(true);
            this.refreshView.setOnRefreshListener(new FragmentResultHandler(this, 2));
            this.refreshView.setOnChildScrollUpCallback(new ScrollUpCallback(24));
        }

        this.recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false));

        // A background image makes the list transparent so the image shows through; otherwise
        // collapsible lists get a theme-colored background and opaque cells.
        if (this.backgroundImageName != null) {
            ((ImageView) view.findViewById(R.id.background_image)).setImageDrawable(MainApplication.getDrawableByName(this.backgroundImageName));
            this.recyclerView.setBackgroundColor(Color.TRANSPARENT);
        }
        else if (this.collapsible) {
            this.recyclerView.setBackgroundColor(MainApplication.instance.getColor(R.color.theme_color));
            this.prefersOpaqueCells = true;
        }

        // Stored before resetAdapter because row holders inflate their layouts through the
        // controller's vInflater.
        this.vInflater = inflater;
        if (this.showSeparator)
            this.recyclerView.addItemDecoration(new DividerDecoration(pa));

        // One ManagedRecyclerView acts as swipe helper, touch listener and ItemTouchHelper
        // callback for the same list.
        ManagedRecyclerView managed = new ManagedRecyclerView(this, this.pa);
        this.swipeHelper = managed;

        managed.controller = this;
        managed.recyclerView = this.recyclerView;
        this.recyclerView.setOnTouchListener(managed.touchListener);

        // attach the item touch helper to the recycler view
        ItemTouchHelper touchHelper = new ItemTouchHelper(managed);
        touchHelper.attachToRecyclerView(managed.recyclerView);

        // Built last, once recyclerView, vInflater and the swipe helper are in place.
        this.resetAdapter();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (lReceiver != null)
            MainApplication.localBroadcaster.unregisterReceiver(lReceiver);

        super.onDestroyView();
    }

    @Override
    public void onClick (View v) {

    }
}
