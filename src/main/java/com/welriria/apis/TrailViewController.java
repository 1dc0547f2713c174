/*
 * Lists trail groups from DeviceConfig as sections, with each group's "groupTrails" entries as
 * rows, and lets the user filter them with a search box and open a trail. onCreate decodes shared
 * static bitmaps for levels and statuses, choosing the summer or winter level set by
 * storage.summer, and takes the groups, cell type and SIUnits flag from DeviceConfig. Typing a
 * query rebuilds a filtered group list through setTrailGroups, which calls dataUpdated and so
 * rebuilds the title. Taps collapse the search view if needed and route the row to a lift detail
 * or map screen, and onResume shows a configured periodic alert when it is due.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.DeviceConfig;
import app.core2.MainApplication;
import plist.Dictionary;
import plist.DictionaryList;
import tasks.DelayedTask;

import java.util.Date;

public class TrailViewController extends SectionedListController implements androidx.appcompat.widget.SearchView.OnQueryTextListener {
    public static final String LOG_TAG = "TrailView";
    private SearchView searchView;
    /**
     * Handed to the inherited lReceiver in onCreate, together with a filter on
     * DeviceConfig.trailsUpdatedAction.
     */
    private final BroadcastReceiver receiver = new ActionReceiver(this, 16);
    /**
     * These are static, so every instance shares the bitmaps and each onCreate decodes them again.
     */
    public static Bitmap groomedImage = null, groomedImage1 = null, snowImage = null, nightImage = null;
    private static final int[] winterLevels = {R.drawable.trail_level_0, R.drawable.trail_level_1, R.drawable.trail_level_2, R.drawable.trail_level_male, R.drawable.trail_level_3, R.drawable.trail_level_female, R.drawable.trail_level_4, R.drawable.trail_level_5, R.drawable.trail_level_high, R.drawable.trail_level_moguls, R.drawable.trail_level_double_blacks};
    private static final int[] summerLevels = {R.drawable.trail_level_0, R.drawable.trail_level_higher, R.drawable.trail_level_lower1, R.drawable.trail_level_higher2, R.drawable.trail_level_lower2, R.drawable.trail_level_lower3, R.drawable.trail_level_highest, R.drawable.trail_level_lower, R.drawable.trail_level_higher_yellow, R.drawable.trail_level_moguls_summer, R.drawable.trail_level_double_blacks};
    private static final int[] rstatus = {R.drawable.trail_level_0, R.drawable.trail_closed, R.drawable.trail_grooming, R.drawable.trail_daily, R.drawable.trail_weekend, R.drawable.trail_comingsoon, R.drawable.trail_reported};
    /**
     * Only the first 11 slots are filled, since both level tables hold 11 drawables; the rest keep
     * their earlier value.
     */
    public static Bitmap[] levelImage = new Bitmap[20];
    public static Bitmap[] statusImage = new Bitmap[rstatus.length];
    private DictionaryList trailGroups;
    private String baseTitle;
    private int cellType;
    private boolean units;

    public static TrailViewController newInstance(Dictionary page) {
        TrailViewController controller = new TrailViewController();
        return controller;
    }

    /**
     * Stamps the zone-adjusted time into the title when DeviceConfig has one, otherwise uses the
     * bare title. It then reports the title of whatever fragment is in view_controller_fragment, which need
     * not be this one.
     */
    public void buildTitle() {
        Date zoneAdjustedNow = DeviceConfig.getInstance().lastUpdated;
        String title;
        if (zoneAdjustedNow != null) {
            title = AppUtils.titleWithDate(baseTitle, zoneAdjustedNow);
        } else {
            title = baseTitle;
        }
        // The stamped title is stored in this fragment's own arguments, where the lookup below can
        // read it when this fragment is the one in the container.
        args.putString("pageTitle", title);

        // show the page title of the fragment currently in the main container
        androidx.fragment.app.Fragment f = pa.fragmentManager.findFragmentById(R.id.view_controller_fragment);
        Bundle args = f.getArguments();
        String s = args.getString("pageTitle");
        pa.appBar.setTitle(s);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // The spinner is shown only when refresh reports true; the search view is collapsed
            // either way.
            if (DeviceConfig.getInstance().refresh(true)) {
                MainApplication.showSpinner("");
            }
            searchView.onActionViewCollapsed();
        }

        // Every item, refresh or not, is reported as handled.
        return(true);
    }
    @Override
    public void onPause() {
        MainApplication.showSpinner(null);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lFilter = new IntentFilter(DeviceConfig.trailsUpdatedAction);
        lReceiver = receiver;
        // The season flag picks which level table fills levelImage, so index n means a different
        // drawable in summer than in winter.
        if (MainApplication.storage.summer) {
                for (int ii = 0; ii < summerLevels.length; ii++)
                    levelImage[ii] = BitmapFactory.decodeResource(getResources(), summerLevels[ii]);
        } else {
                for (int ii = 0; ii < winterLevels.length; ii++)
                    levelImage[ii] = BitmapFactory.decodeResource(getResources(), winterLevels[ii]);
        }
        for (int ii = 0; ii < rstatus.length; ii++)
            statusImage[ii] = BitmapFactory.decodeResource(getResources(), rstatus[ii]);

        groomedImage = BitmapFactory.decodeResource(getResources(), R.drawable.groomed_day1);
        groomedImage1 = BitmapFactory.decodeResource(getResources(), R.drawable.groomed_day2);
        snowImage = BitmapFactory.decodeResource(getResources(), R.drawable.trail_level_snowcat);
        nightImage = BitmapFactory.decodeResource(getResources(), R.drawable.trail_level_night);

        // baseTitle is read before buildTitle adds the date, so each rebuild starts from the
        // unstamped title.
        baseTitle = args.getString("pageTitle");
        // trailGroups starts as the full list; searching swaps in filtered copies.
        trailGroups = DeviceConfig.getInstance().trailGroups;
        cellType = DeviceConfig.getInstance().cellType;

        this.units = DeviceConfig.getInstance().settings.getBoolean("SIUnits");
        this.configureFromDictionary(DeviceConfig.getInstance().settings);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the trails menu items; searchView is kept for tappedAt and
        // onOptionsItemSelected, which therefore need this method to have run first.
        menu.clear();
        inflater.inflate(R.menu.trails_menu, menu);
        pa.tintMenuIcons(menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(this);
        TextView textView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);

        textView.setTextColor(MainApplication.storage.tintColor);
        textView.setHintTextColor(MainApplication.storage.tintColor);
    }


    @Override
    public boolean onQueryTextChange(String s) {
        // Each call filters the full DeviceConfig list, not the one currently shown, so deleting
        // characters widens the results again.
        DictionaryList groups = new DictionaryList(20);
        if (DeviceConfig.getInstance().trailGroups != null) {
            for (Object groupItem : DeviceConfig.getInstance().trailGroups.items) {
                Dictionary group = (Dictionary) groupItem;
                DictionaryList trails = (DictionaryList) group.get("groupTrails");
                Dictionary copy = null;
                for (Object trailItem : trails.items) {
                    Dictionary trail = (Dictionary) trailItem;
                    String name = trail.getString("name");
                    // case-insensitive search for the query anywhere in the name
                    int length = s.length();
                    // An empty query matches every trail, so every group with at least one trail
                    // is copied back.
                    boolean matches = length == 0;
                    if (!matches) {
                        char lower = Character.toLowerCase(s.charAt(0));
                        char upper = Character.toUpperCase(s.charAt(0));
                        // Candidate starts run from the last position where the query still fits
                        // down to 0, so a query longer than the name never matches. Example: "ab"
                        // in "Slab" tries start 2, where 'a' passes the first-character check and
                        // regionMatches confirms "ab".
                        for (int start = name.length() - length; start >= 0; start--) {
                            char c = name.charAt(start);
                            if ((c == lower || c == upper) && name.regionMatches(true, start, s, 0, length)) {
                                matches = true;
                                break;
                            }
                        }
                    }
                    if (matches) {
                        // A group copy is made only on its first matching trail, so groups with no
                        // matches are left out and the rest keep their original order.
                        if (copy == null) {
                            copy = new Dictionary();
                            copy.put("groupTrails", new DictionaryList(10));
                            copy.put(group.getString("groupName"), "groupName");
                            groups.add(copy);
                        }
                        DictionaryList copyTrails = (DictionaryList) copy.get("groupTrails");
                        copyTrails.add(trail);
                    }
                }
            }
        }
        // Replaces the shown groups and refreshes the list and title.
        setTrailGroups(groups);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return true;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (DeviceConfig.getInstance().settings != null) {
            Dictionary periodicAlert = (Dictionary) DeviceConfig.getInstance().settings.get("periodicAlert");
            if (periodicAlert != null) {
                // The stored value is in whole seconds and is scaled to milliseconds;
                // messageInterval is in seconds too. Example: a stored 1,000 and an interval of
                // 86,400 give a due time of 87,400 seconds.
                long lastMessageUT = AppPrefs.getIntPref(periodicAlert.getString("messageKey")) * 1000L;
                long messageInterval = periodicAlert.getLong("messageInterval");
                Date due = new Date(lastMessageUT+(messageInterval*1000L));
                Date now = new Date();
                // Shown if it has never been shown, if the due date matches today per
                // AppUtils.isSameDay, or if it is overdue.
                if ((lastMessageUT == 0) || (AppUtils.isSameDay(now, due)) || (now.after(due))) {
                    MainApplication.showWarning(periodicAlert.getString("messageTitle"), periodicAlert.getString("message"));
                    // Saving the current time in seconds under messageKey restarts the interval.
                    int ut= (int)(System.currentTimeMillis()/1000);
                    String lkey = periodicAlert.getString("messageKey");
                    AppPrefs.putInt(ut,lkey);
                }
            }
        }

        // The title is rebuilt on every resume so it shows the latest update time.
        buildTitle();
    }

    @Override
    public void onStart() {
        super.onStart();
        MainApplication.logScreenView("Report", "Trails");
    }

    @Override
    public void dataUpdated() {
        super.dataUpdated();
        buildTitle();
    }

    @Override
    public void tappedAt(final IndexPath path) {
        // The row is resolved now, while path still refers to the list the user tapped.
        Dictionary dictionary = dictionaryForSectionRow(path).copy();

        // When the search view is iconified, the trail opens at once without collapsing the search view.
        if (!searchView.isIconified()) {
            searchView.onActionViewCollapsed();

            // open the trail once the search view has collapsed
            Looper mainLooper = Looper.getMainLooper();
            Handler handler = new Handler(mainLooper);
            handler.postDelayed(new DelayedTask(this, dictionary, 9, false), 300L);
        } else {
            pushMap(dictionary);
        }
    }


    public void pushMap(Dictionary dictionary) {
        // hz_description is checked first, so a row with both keys opens lift details and a row
        // with neither key opens nothing.
        if (dictionary.get("hz_description") != null) {
            LiftDetailController liftViewController = new LiftDetailController(dictionary);
            liftViewController.args.putString("pageTitle", (dictionary.getString("name")));
            // hasTrack is given the SIUnits setting read in onCreate.
            liftViewController.hasTrack = this.units;
            this.pa.replaceFragment(liftViewController);
        } else if (dictionary.get("hasPath") != null) {
            MapScrollViewController controller = MapScrollViewController.newInstance(dictionary, 1);
            this.pa.showFragmentWithTitle(controller, dictionary.getString("name"));
        }
    }

    public void setTrailGroups(DictionaryList trailGroups) {
        this.trailGroups = trailGroups;
        this.dataUpdated();
    }

    /**
     * These static helpers expose private fields and pushMap to code that holds a controller
     * reference.
     */
    public static boolean isUnits(TrailViewController controller) {
        return controller.units;
    }

    public static void pushMapOf(TrailViewController controller, Dictionary dictionary) {
        controller.pushMap(dictionary);
    }

    public static int getCellType(TrailViewController controller) {
        return controller.cellType;
    }

    @Override
    public BaseRowHolder holderForType(int type) {
        // The type is ignored; every row uses a TrailViewHolder.
        return new TrailViewHolder(this);

    }

    @Override
    public String titleForHeaderInSection(int section) {
        // Sections index directly into trailGroups, so section n is the nth group, titled from its
        // groupName entry.
        Dictionary dict = (Dictionary) trailGroups.get(section);
        return dict.getString("groupName");
    }

    @Override
    public int numberOfSections() {
        // Before any groups are set, the list reports no sections.
        if (trailGroups != null) {
            return trailGroups.items.size();
        } else {
            return(0);
        }
    }

    @Override
    public int numberOfRowsInSection(int section) {
        Dictionary dict = (Dictionary) trailGroups.get(section);
        DictionaryList trails = (DictionaryList) dict.get("groupTrails");
        int rows = (trails.items.size());
        return(rows);
    }

    /**
     * The section picks the group and the row picks the trail within its groupTrails list.
     */
    public Dictionary dictionaryForSectionRow(IndexPath ipath) {
        Dictionary group = (Dictionary) trailGroups.get(ipath.section);
        DictionaryList trails = (DictionaryList) group.get("groupTrails");
        return (Dictionary) trails.get(ipath.row);
    }

}
