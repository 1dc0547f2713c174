/*
 * Drives a leaderboard screen: a grouped list whose first section holds one row for the user and
 * whose second holds one row per entry in the leader manager's last group state. Two tab bars and
 * the options menu pick the date span, season, sort order and group, and each choice is stored in
 * AppPrefs. updateDateRange turns the span and season into start and end dates and writes them
 * into the leader manager's shared leaderboardParams. Settings, account and leaderboard broadcasts
 * reach dataReceiver through the filter built in onCreate. onCreateView must run before the tab,
 * picker and date helpers, since they use the views it finds.
 */
package com.welriria.apis;

import androidx.appcompat.app.AlertDialog;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import app.core2.AccountManager;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.DateParser;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.ResortSeasonState;
import app.support.DateRange;
import plist.Dictionary;
import plist.DictionaryList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LeaderboardController extends SectionedListController
{
    public DatePicker startPicker;
    public DatePicker endPicker;
    public TabLayout seasonTabs;
    public TabLayout statTabs;
    /**
     * Positions of the optional stat tabs in statTabs; -1 means that tab was not added because its
     * stat is turned off in the default stats settings.
     */
    public int daysTabIndex = -1;
    public int tracksTabIndex = -1;
    public int verticalTabIndex = -1;
    public View customRangeView;
    /**
     * Shared scratch calendar, reused by onCreateView to split stored dates into picker fields and
     * by updateDateRange to split today's date.
     */
    public final GregorianCalendar calendar = new GregorianCalendar();
    /**
     * LLLL gives the stand-alone full month name, used as the Month span label.
     */
    public static final SimpleDateFormat monthFormat    = new SimpleDateFormat("LLLL");
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("MMMM d");
    public static final SimpleDateFormat shortDayFormat = new SimpleDateFormat("MMM d");
    /**
     * The two label arrays line up by position with the first four entries of statKeys; the last
     * two keys, days and tracks, have no unit label here.
     */
    public static final String[] imperialLabels = new String[] { "Vertical ft", "Surface mi", "Avg mph", "Max mph" };
    public static final String[] metricLabels   = new String[] { "Vertical m", "Surface km", "Avg km/h", "Max km/h" };
    public static final String[] statKeys       = new String[] { "total_distance_vertical", "total_distance_surface", "speed_average", "speed_max", "total_days_skied", "total_tracks" };
    public TextView dateRangeText;
    public TextView groupNameText;
    /**
     * Season name built by updateDateRange, for example 2023-24, and read by updateTabSelection
     * when labelling the Season tab.
     */
    public String seasonLabel;
    public boolean viewCreated = false;

    /**
     * The int argument tells the shared listener class which tab bar fired: 0 for the season
     * spans, 1 for the stats.
     */
    public final LeaderboardTabListener seasonTabListener = new LeaderboardTabListener(this, 0);
    public final LeaderboardTabListener statTabListener   = new LeaderboardTabListener(this, 1);
    /**
     * dataReceiver handles the broadcasts paired with it in onCreate; resultListener handles
     * results from the leader detail screen.
     */
    public final ActionReceiver dataReceiver = new ActionReceiver(this, 0);
    public final FragmentResultHandler resultListener = new FragmentResultHandler(this, 1);

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Base-class setup: the layout to inflate, a grouped list, and section footers, whose
        // titles come from titleForFooterInSection.
        resID = R.layout.makeshift_leaderboard;
        isGrouped = true;
        footersEnabled(true);

        // These actions are paired with dataReceiver through the base-class fields lFilter and
        // lReceiver.
        lFilter = new IntentFilter(SettingsFragment.settingsChangedAction);
        lFilter.addAction(AccountManager.ACTION_CHANGED);
        lFilter.addAction(LeaderManager.LEADER_SUMMARY);
        lFilter.addAction(LeaderManager.LEADER_USER_INFO_UPDATED);
        lFilter.addAction(LeaderManager.LEADER_IMAGE_LOADED);
        lFilter.addAction(LeaderManager.LEAD_USER_UPDATED);
        lFilter.addAction(LeaderManager.LEAD_LOG_POSTED);
        lFilter.addAction(LeaderManager.LEADER_ERROR);
        lFilter.addAction(LeaderManager.LEADER_GROUPS_UPDATED);
        lReceiver = dataReceiver;

        // Listen for results posted by the leader detail screen
        getParentFragmentManager().setFragmentResultListener("LeaderDetailController", this, resultListener);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TabLayout.Tab tab;

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The season bar starts with only the Season tab; updateSeasonTabs puts Custom, Day, Week
        // and Month in front of it when the current season is shown.
        seasonTabs = view.findViewById(R.id.season_tabs);
        tab = seasonTabs.newTab();
        tab.setText("Season");
        seasonTabs.addTab(tab);
        statTabs = view.findViewById(R.id.stat_tabs);

        // Stat tabs are added only for stats turned on, so their positions vary and are recorded
        // in the index fields.
        Dictionary defaultStats = ResortSeasonState.defaultStatsSettings();
        if(defaultStats.getBoolean("total_distance_vertical") || defaultStats.getBoolean("total_distance_surface"))
        {
            verticalTabIndex = 0;
            tab = statTabs.newTab();
            tab.setText("Vert");
            statTabs.addTab(tab);
        }

        if(defaultStats.getBoolean("total_days_skied"))
        {
            // Days follows Vert when that tab exists: -1 + 1 gives 0 without Vert, 0 + 1 gives 1
            // with it.
            daysTabIndex = verticalTabIndex + 1;

            tab = statTabs.newTab();
            tab.setText("Days");
            statTabs.addTab(tab);
        }

        if(defaultStats.getBoolean("total_tracks"))
        {
            // Reading the count before adding gives the new tab's position, for example 2 when
            // Vert and Days both exist.
            tracksTabIndex = statTabs.getTabCount();

            tab = statTabs.newTab();
            tab.setText("Tracks");
            statTabs.addTab(tab);
        }

        statTabs.addOnTabSelectedListener(statTabListener);
        // The TabLayout's first child is its tab strip; the first tab inside it is set to wrap its
        // content with zero weight so it is not stretched to share the width.
        LinearLayout stabs = (LinearLayout)statTabs.getChildAt(0);
        LinearLayout sTab = (LinearLayout)stabs.getChildAt(0);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)sTab.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.weight = 0;
        sTab.setLayoutParams(params);

        dateRangeText = view.findViewById(R.id.date_range);
        dateRangeText.setOnClickListener(new ActionClickListener(this, 0));

        groupNameText = view.findViewById(R.id.group_name);

        // Inflated with no parent; its alert text is hidden and its two pickers are kept in fields
        // for the custom span in updateDateRange.
        customRangeView = inflater.inflate(R.layout.custom_range, null);
        TextView text = customRangeView.findViewById(R.id.alert_text);
        text.setVisibility(View.GONE);
        startPicker = customRangeView.findViewById(R.id.start_picker);
        endPicker   = customRangeView.findViewById(R.id.end_picker);

        // Both pickers are limited to the current season's start and end.
        DateRange range = MainApplication.storage.seasonForYear(MainApplication.storage.currentYear);
        Date endDate   = (Date)range.end;
        Date firstDate = (Date)range.start;
        startPicker.setMinDate(firstDate.getTime());
        startPicker.setMaxDate(endDate.getTime());

        endPicker.setMinDate(firstDate.getTime());
        endPicker.setMaxDate(endDate.getTime());

        // Stored custom dates are split through the shared calendar into year, zero-based month
        // and day, the form updateDate takes.
        Date startDate = AppPrefs.getDate("leadCustomStartDate");
        calendar.setTime(startDate);
        startPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        Date endDate2 = AppPrefs.getDate("leadCustomEndDate");
        calendar.setTime(endDate2);
        endPicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // Only the start picker gets a change listener.
        DateChangedListener dateListener = new DateChangedListener(this);
        startPicker.setOnDateChangedListener(dateListener);

        // Restore the saved stat tab, rebuild the season tabs and select the saved span; the group
        // label shows the selected group's name, or nothing when no membership matches.
        TabLayout.Tab selTab = statTabs.getTabAt(AppPrefs.getIntPref("leadSelectedOrder"));
        selTab.select();
        updateSeasonTabs();
        updateTabSelection(AppPrefs.getIntPref("leadSpanMode"));
        Dictionary groupData = LeaderManager.getInstance().findMembershipByGroupId(LeaderManager.getInstance().selectedGroupId);
        groupNameText.setText(groupData != null ? groupData.getString("group_name") : null);

        // Set last, after every view is wired.
        viewCreated = true;

        return view;
    }

    // Menu
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Menu subMenu;

        // Clearing first keeps repeated calls from stacking duplicate items.
        menu.clear();

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.leaderboard_actions, menu);
        // Group dividers are enabled through MenuBuilder when the menu is one, otherwise through
        // Menu's own method.
        if(menu instanceof androidx.appcompat.view.menu.MenuBuilder)
        {
            androidx.appcompat.view.menu.MenuBuilder m = (androidx.appcompat.view.menu.MenuBuilder)menu;
            m.setGroupDividerEnabled(true);
        }
        else
            menu.setGroupDividerEnabled(true);

        // Remove entries from the sort order menu that don't have a summary stat
        subMenu = menu.findItem(R.id.order_actions).getSubMenu();

        // Each sort item is removed when its stat is off, so the submenu indices shift with the
        // settings.
        Dictionary defaultStats = ResortSeasonState.defaultStatsSettings();
        if(!defaultStats.getBoolean("total_distance_vertical"))
            subMenu.removeItem(R.id.vertical_order);
        if(!defaultStats.getBoolean("total_distance_surface"))
            subMenu.removeItem(R.id.surface_order);
        if(!defaultStats.getBoolean("speed_average"))
            subMenu.removeItem(R.id.avg_order);
        if(!defaultStats.getBoolean("speed_max"))
            subMenu.removeItem(R.id.max_order);

        // An exclusive checkable group behaves like radio buttons; the saved order mode is used as
        // an index into whatever items remain after removal.
        subMenu.setGroupCheckable(R.id.orderItems, true, true);
        if(subMenu.size() > 0)
            subMenu.getItem(AppPrefs.getIntPref("leadOrderMode")).setChecked(true);

        // Past seasons appear only once the current year is past the base year. Example: current
        // 2024 and base 2022 give years 2024, 2023, 2022; the items get ids 0, 1, 2 and orders
        // after the sort items, and the id is the season offset later subtracted from the current
        // year.
        if(MainApplication.storage.currentYear > MainApplication.storage.settings.getInt("leaderboardBaseYear"))
        {
            // Add an additional item in the sort order menu for each past season
            // that we've provided data for
            int orderOffset = subMenu.size();
            ArrayList<Integer> years = new ArrayList(10);
            for(int i = MainApplication.storage.currentYear;i >= MainApplication.storage.settings.getInt("leaderboardBaseYear");i--)
                years.add(i);
            Dictionary seasons = MainApplication.storage.buildSeasonOptions(years, false);
            for(int i = 0;i < seasons.map.size();i++)
            {
                // Season options are keyed by the decimal string of their index: "0", "1" and so
                // on.
                MenuItem item = subMenu.add(R.id.dateItems, i, i + orderOffset, seasons.getString(String.format("%d", i)));
                if(i == AppPrefs.getIntPref("leadSeasonOffset"))
                    item.setChecked(true);
            }
            subMenu.setGroupCheckable(R.id.dateItems, true, true);
        }

        MenuItem groupItem = menu.findItem(R.id.group_actions);
        subMenu = groupItem.getSubMenu();

        Drawable groupIcon = MainApplication.getTintedDrawable(R.drawable.ic_af_add_friend_outline, R.color.accent);
        MenuItem item = subMenu.findItem(R.id.group_management);
        item.setIcon(groupIcon);

        // Group items are added only when memberships exist; the public board uses id 0 and each
        // group uses its group_id as item id, which onOptionsItemSelected relies on to tell them
        // apart.
        if(LeaderManager.getInstance().groupMemberships.items.size() > 0)
        {
            // Add an all-groups leaderboard item
            subMenu.add(R.id.groupItems, 0, Menu.NONE, "Public Leaderboard").setIcon(MainApplication.getTintedDrawable(R.drawable.ic_globe_small, R.color.accent));

            // Add a menu item for each Location Sharing group
            Drawable grpIcon = MainApplication.getTintedDrawable(R.drawable.ic_group, R.color.accent);
            int groupCount = LeaderManager.getInstance().groupMemberships.items.size();
            for(int i = 0;i < groupCount;i++)
            {
                Dictionary gData = (Dictionary)LeaderManager.getInstance().groupMemberships.get(i);
                item = subMenu.add(R.id.groupItems, gData.getInt("group_id"), Menu.NONE, gData.getString("group_name"));
                item.setIcon(grpIcon);
            }
            subMenu.setGroupCheckable(R.id.groupItems, true, true);
            // show current
            int selectedGroup = LeaderManager.getInstance().selectedGroupId;
            // The selected group id doubles as the menu item id, so findItem locates the entry to
            // check.
            subMenu.findItem(selectedGroup).setChecked(true);
        }

        pa.tintMenuIcons(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        WebViewController webView;

        int mId = item.getItemId();
        int gId = item.getGroupId();

        // Sort items store their menu order, not their id, as the order mode.
        if(gId == R.id.orderItems)
        {
            // Store the chosen sort order and reselect the first stat tab
            AppPrefs.putInt(item.getOrder(), "leadOrderMode");
            TabLayout.Tab selTab = statTabs.getTabAt(0);
            selTab.select();
            item.setChecked(true);
            return true;
        }

        // Season items carry the season offset as their id; the calls rebuild the tabs for that
        // offset, select the Season tab and recompute the dates.
        if(gId == R.id.dateItems)
        {
            // selected the year from the year menu, show year for that option
            AppPrefs.putInt(mId, "leadSeasonOffset");
            updateSeasonTabs();
            updateTabSelection(4);
            updateDateRange(4, mId);
            item.setChecked(true);
            return true;
        }

        if(gId == R.id.managementItems)
        {
            GroupsViewController groups = new GroupsViewController();
            groups.sharingMode = false;
            groups.args.putString("pageTitle", "Location Sharing");
            pa.showFragmentWithTitle(groups, "User & Group Settings");
            return true;
        }

        // Item id 0 means the public leaderboard and any positive id is a group id; either way the
        // leaderboard is refreshed for the new selection.
        if(gId == R.id.groupItems)
        {
            // get the group by ID, store ID to Leader Manager upon selection
            Dictionary gData = null;
            // if > 0, group
            if(mId > 0)
            {
                gData = LeaderManager.getInstance().findMembershipByGroupId(mId);
                LeaderManager.getInstance().selectedGroupId = mId;
                groupNameText.setText(gData != null ? gData.getString("group_name") : null);
            }
            // otherwise, full leaderboard
            else
            {
                LeaderManager.getInstance().selectedGroupId = 0;
                groupNameText.setText(null);
            }
            LeaderManager.getInstance().refreshLeaderboard();
            item.setChecked(true);
            return true;
        }

        // Help page loaded from the app's bundled assets.
        if(mId == R.id.leader_info)
        {
            webView = WebViewController.newInstance("file:///android_asset/help/Leaderboard.html", "Leaderboard");
            pa.addFragment(webView, "leaderInfo");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        showAlerts();

        // Memberships are refetched when never requested or older than 3600000 ms, one hour; a
        // null date counts as stale, so the first resume always fetches.
        LeaderManager leaderManager = LeaderManager.getInstance();

        // Refresh the group memberships if they are more than an hour old
        if(leaderManager.lastRequestDate == null || System.currentTimeMillis() > (leaderManager.lastRequestDate.getTime() + 3600000L)) {
            leaderManager.fetchMemberships(null);
        }

        // Check if the leaderboard has been loaded within the last two hours
        if(LeaderManager.getInstance().lastSyncDate == null || System.currentTimeMillis() > (LeaderManager.getInstance().lastSyncDate.getTime() + 7200000L)) {
            LeaderManager.getInstance().refreshLeaderboard();
        }
    }

    @Override
    public final void onStart()
    {
        super.onStart();

        MainApplication.logScreenView("Activity", "Leaderboard");
    }

    /**
     * Shows at most one dialog per call, because the consent notice returns before the change
     * notice is considered.
     */
    public final void showAlerts()
    {
        AlertDialog.Builder builder;

        LeaderManager leaderManager = LeaderManager.getInstance();

        // Check to see if the consent summary dialog hasn't been shown yet
        Boolean wasNudged = AppPrefs.getBooleanPref("leaderConsentOK");
        // The consent notice appears only while leaderConsentOK is false and a current user id is
        // set.
        if(wasNudged == false && leaderManager.currentUserId != null)
        {
            builder = new AlertDialog.Builder(this.pa, R.style.AppAlertDialogS1).setTitle("Your Privacy");
            builder.setMessage("You have allowed the app to post your tracking statistics to the leaderboard. It will identify you by the Display Name you provided in your account, along with any picture you have provided.");
            builder.setPositiveButton("OK", new AlertClickListener(4));
            pa.showAlert(builder.create(), "ConsentAlert", false, false);
            return;
        }

        if(MainApplication.resortCode == 17)
        {
            Date changeDate     = null;

            Date changeDateDone = AppPrefs.getDate("leaderChangeFlaggedDate");
            if(AppUtils.isSameDay(changeDate, changeDateDone))
                return;

            // Check to see if we have hit our cap flag
            int flagCount = AppPrefs.getIntPref("leaderChangeFlaggedCount");
            // The change notice shows only while the stored flag count is below 4; the count is
            // handed to the button's listener.
            if(flagCount < 4)
            {
                builder = new AlertDialog.Builder(this.pa, R.style.AppAlertDialogS1).setTitle("Leaderboard Change");
                builder.setMessage("Hello Skier. Moving forward, the public leaderboard will now display only 'Days Skied'.\n\nWhile 'Vertical Skied' and other stats will no longer appear on the public leaderboard, you can still track them within the app.\n\nThanks, Alpine Peak Resort.");
                builder.setPositiveButton("OK", new FlagDialogListener(flagCount));
                pa.showAlert(builder.create(), "ConsentAlert", false, false);
            }
        }
    }

    /**
     * The listener is detached while tabs are added or removed, so rebuilding the bar does not
     * report selections, and reattached at the end.
     */
    public final void updateSeasonTabs()
    {
        seasonTabs.removeOnTabSelectedListener(seasonTabListener);

        // Past season: collapse from five tabs to the single Season tab, hide the indicator with a
        // fully transparent color and disable the bar. The tab-count checks make each branch act
        // only on a real switch.
        if(AppPrefs.getIntPref("leadSeasonOffset") != 0)
        {
            int tabCount = seasonTabs.getTabCount();
            if(tabCount == 5)
            {
                seasonTabs.removeTabAt(0);
                seasonTabs.removeTabAt(0);
                seasonTabs.removeTabAt(0);
                seasonTabs.removeTabAt(0);
                seasonTabs.setSelectedTabIndicatorColor(Color.parseColor("#00FFFFFF"));
                seasonTabs.setEnabled(false);
            }
        }
        else
        {
            // Current season: put back Custom, Day, Week and Month at positions 0 to 3, so a tab's
            // position equals its span mode and Season sits at 4.
            if(seasonTabs.getTabCount() == 1)
            {
                TabLayout.Tab tab = seasonTabs.newTab();
                tab.setText("Custom");
                seasonTabs.addTab(tab, 0);
                tab = seasonTabs.newTab();
                tab.setText("Day");
                seasonTabs.addTab(tab, 1);
                tab = seasonTabs.newTab();
                tab.setText("Week");
                seasonTabs.addTab(tab, 2);
                tab = seasonTabs.newTab();
                tab.setText("Month");
                seasonTabs.addTab(tab, 3);
                seasonTabs.setSelectedTabIndicatorColor(MainApplication.instance.getColor(R.color.stw_blue));
                seasonTabs.setEnabled(true);
            }
        }

        seasonTabs.addOnTabSelectedListener(seasonTabListener);
    }

    /**
     * Modes 0 to 3 pick the tab at that position, which exists only when all five tabs are
     * present; mode 4 picks the last tab, so it works with one tab or five.
     */
    public final void updateTabSelection(int spanMode)
    {
        TabLayout.Tab t;

        if(spanMode == 4)
        {
            // Select the last tab and label it with the chosen season
            t = seasonTabs.getTabAt(seasonTabs.getTabCount() - 1);
            t.select();
            // Reads seasonLabel as last set by updateDateRange.
            t.setText(AppPrefs.getIntPref("leadSeasonOffset") == 0 ? "Season" : seasonLabel + " Season");
        }
        else
        {
            t = seasonTabs.getTabAt(spanMode);
            t.select();
        }
    }

    /**
     * Computes start and end dates for the span mode and season offset, updates the date text and
     * its style, and stores both dates in the leader manager's shared leaderboardParams; it does
     * not itself refresh the leaderboard.
     */
    public final void updateDateRange(int spanMode, int season)
    {
        Date todayDate  = null;
        Date startDate  = null;
        Date endDate    = null;

        // The offset is subtracted from the current year and clamped at the base year. Example:
        // 2024 with offset 1 gives 2023; outside the southern hemisphere 2023 - 1999 = 24 is
        // appended, giving 2023-24.
        int seasonYear = MainApplication.storage.currentYear - season;
        if(seasonYear < MainApplication.storage.settings.getInt("leaderboardBaseYear"))
            seasonYear = MainApplication.storage.settings.getInt("leaderboardBaseYear");
        seasonLabel = String.format("%d", seasonYear);
        if(!MainApplication.storage.southernHemisphere)
            seasonLabel = seasonLabel + String.format("-%d", seasonYear - 1999);

        if(spanMode == 4)
        {
            DateRange range = MainApplication.storage.seasonForYear(seasonYear);
            startDate = (Date)range.start;
            endDate   = (Date)range.end;
            // Past seasons show an empty date text.
            dateRangeText.setText(season == 0 ? seasonLabel : "");
        }
        else
        {
            todayDate = new Date();
            calendar.setTime(todayDate);
            int currentDay    = calendar.get(Calendar.DAY_OF_MONTH);
            int currentDOW    = calendar.get(Calendar.DAY_OF_WEEK);
            int currentMonth  = calendar.get(Calendar.MONTH);
            // Calendar months are zero-based while makeDate takes 1-based months, as the picker
            // lines also show by adding 1.
            currentMonth      = currentMonth + 1;
            int currentYear   = calendar.get(Calendar.YEAR);
            SimpleDateFormat displayFormat = shortDayFormat;

            switch(spanMode)
            {
            case 0: // Custom
                startDate = AppUtils.makeDate(startPicker.getDayOfMonth(), startPicker.getMonth() + 1, startPicker.getYear());
                endDate = AppUtils.makeDate(endPicker.getDayOfMonth(), endPicker.getMonth() + 1, endPicker.getYear());
                dateRangeText.setText(" " + displayFormat.format(startDate) + "-" + displayFormat.format(endDate) + " ");
                break;
            case 1: // View Day
                startDate = AppUtils.makeDate(currentDay, currentMonth, currentYear);
                endDate   = startDate;
                dateRangeText.setText(dayMonthFormat.format(startDate));
                break;
            case 2: // View Week
                // DAY_OF_WEEK is 1 for Sunday, so subtracting DOW - 1 walks back to Sunday.
                // Example: Wednesday the 10th has DOW 4, giving the 7th to the 13th.
                currentDay = currentDay - (currentDOW - 1); // sunday
                startDate = AppUtils.makeDate(currentDay, currentMonth, currentYear);
                endDate = AppUtils.makeDate(currentDay + 6, currentMonth, currentYear); // saturday
                dateRangeText.setText(displayFormat.format(startDate) + "-" + displayFormat.format(endDate));
                break;
            case 3: // View Month
                startDate = AppUtils.makeDate(1, currentMonth, currentYear);
                // Month end is the first of next month minus one day, for example April 1 minus a
                // day is March 31.
                endDate   = new Date(AppUtils.makeDate(1, currentMonth + 1, currentYear).getTime() - MainApplication.oneDayMillis);
                dateRangeText.setText(monthFormat.format(startDate));
                break;
            }
        }

        // In custom mode the date text is styled as a tappable range
        if(spanMode == 0)
        {
            dateRangeText.setTextColor(MainApplication.instance.getColor(R.color.light_blue));
            dateRangeText.setBackground(MainApplication.instance.getDrawable(R.drawable.custom_range_background));
        }
        else
        {
            dateRangeText.setTextColor(Color.BLACK);
            dateRangeText.setBackground(null);
        }

        LeaderManager leaderManager = LeaderManager.getInstance();
        Dictionary params = leaderManager.leaderboardParams;
        String startDateString = DateParser.format(startDate);
        String endDateString   = DateParser.format(endDate);
        // put takes the value first and the key second.
        params.put(startDateString, "start_date");
        params.put(endDateString, "end_date");
    }

    @Override
    public final BaseRowHolder holderForType(int viewType)
    {
        // Every view type gets the same holder class.
        BaseRowHolder holder = new UserStatsViewHolder(this);
        return holder;
    }

    @Override
    public final void tappedAt(IndexPath indexPath)
    {
        // Section 0's single row opens the account dialog, except in cloud mode.
        if(indexPath.section == 0 && !MainApplication.isCloudMode)
            AccountManager.getInstance().showManageDialog(pa, false);
    }

    @Override
    public final String titleForFooterInSection(int section)
    {
        // Only section 0 gets a footer title, a single space.
        if(section == 0)
            return " ";
        else
            return null;
    }

    @Override
    public final int numberOfSections()
    {
        return 2;
    }

    @Override
    public final int numberOfRowsInSection(int section)
    {
        LeaderManager leaderManager = LeaderManager.getInstance();
        // Both sections report no rows until a group state has loaded; after that section 0 has
        // one row and section 1 one per leaderboard entry.
        if(leaderManager.lastGroupState != null)
            return section == 0 ? 1 : ((DictionaryList)leaderManager.lastGroupState.get("leaderboard")).items.size();
        else
            return 0;
    }
}
