/*
 * Main tabbed screen: onCreate builds the toolbar, a list of pages and a bottom bar from the
 * stored masterViews settings, then opens bar item 0. selectTab shows a bar item's fragment, or
 * with a negative position clears every fragment to reveal the list; updateNavigationState then
 * sets the home indicator and title for that position. onBackStackChanged and
 * onOptionsItemSelected keep subPageShown, secondaryFragment and the action bar in step with the
 * fragment back stack, using fields inherited from MainActivity.
 */
package com.welriria.activity;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welriria.R;
import com.welriria.apis.ListItemAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.main.MainActivity;

import plist.Dictionary;
import plist.DictionaryList;

import app.core2.MainApplication;
import app.core2.ContactActions;
import app.core2.AppUtils;

public class TabViewController extends MainActivity {
    /**
     * Both the menu id of the first bar item and its barItems index, because menu ids are given
     * out from 0 in barItems order.
     */
    public static final int MY_TRIP_VIEW = 0;
    public ListView viewList;
    public Drawable defaultIcon;
    public int iconColor;
    /**
     * Bar entries from masterViews; menu item id i maps to barItems index i.
     */
    public DictionaryList barItems;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_controller_tab);
        // The toolbar must be set as the support action bar before appBar is read from
        // getSupportActionBar below.
        this.toolbar = findViewById(R.id.toolbar);
        // hide second toolbar
        Toolbar hiddenToolbar = findViewById(R.id.hidden_toolbar);
        hiddenToolbar.setVisibility(View.GONE);
        this.toolbar.setVisibility(View.VISIBLE);
        this.tintColor = MainApplication.appResources.getColor(R.color.barBackground);
        this.setSupportActionBar(this.toolbar);
        this.appBar = this.getSupportActionBar();
        this.appBar.setDisplayShowHomeEnabled(true);
        // Without loaded storage no logo is set; onBackStackChanged then shows the launcher icon
        // and a loading title instead.
        if (MainApplication.storage.loaded) {
            Drawable logo;
            if (MainApplication.storage.settings.getBoolean("templateLogo")) {
                logo = MainApplication.getTintedDrawable(R.drawable.ic_logo, MainApplication.storage.barTintColor);
            } else {
                logo = MainApplication.appResources.getDrawable(R.drawable.ic_logo);
            }
            this.appBar.setLogo(logo);
        }
        // Used by updateNavigationState as the home indicator for tab 0.
        this.defaultIcon = MainApplication.getTintedDrawable(R.drawable.ic_home, MainApplication.storage.barTintColor);
        this.viewList = (ListView) findViewById(R.id.view_list);
        // list item tap
        this.viewList.setOnItemClickListener((parent, itemView, position, rowId) -> {
            // a row opens its page over the list, which shows again on back
            Fragment page = TabViewController.this.fragmentForPage((Dictionary) TabViewController.this.pageList.get(position));
            // fragmentForPage can return null, in which case the tap does nothing.
            if (page != null) TabViewController.this.replaceFragment(page);
        });
        // get views and bar items
        this.barItems = (DictionaryList) MainApplication.storage.masterViews.get("barItems");
        // Rows in viewList are indexed like pageList, so the click listener's position picks the
        // matching page.
        this.pageList = (DictionaryList) MainApplication.storage.masterViews.get("viewItems");
        // Clears any contact chosen earlier.
        ContactActions.getInstance().setContact(null);

        // localize view titles
        String stringName;
        for (Dictionary d : this.pageList.items) {
            // fragment title
            stringName = MainApplication.getStringByName(d.getString("baseTitle"));
            // Here put receives the localized string first and the key name second.
            d.put(stringName, "fragmentTitle");
            // info/help text
            stringName = MainApplication.getStringByName(d.getString("baseExplainText"));
            d.put(stringName, "explainText");
        }
        // bar pages take their title the same way
        for (Dictionary d : this.barItems.items)
            d.put(MainApplication.getStringByName(d.getString("baseTitle")), "fragmentTitle");
        // icon color from the settings, else the theme color
        stringName = MainApplication.storage.masterViews.getString("iconColor");
        // If getString yields null for iconColor, the theme color is used.
        iconColor = stringName != null ? AppUtils.parseColor(stringName) : MainApplication.storage.themeColor;
        // bottom navigation bar
        this.bottomNavigation = (BottomNavigationView) findViewById(R.id.bottomnav_bar);
        this.bottomNavigation.setLabelVisibilityMode(BottomNavigationView.LABEL_VISIBILITY_LABELED);
        // The tapped item's id goes straight to selectTab: a barItems index, or -1 for More;
        // returning true marks the item selected.
        this.bottomNavigation.setOnItemSelectedListener(item -> {
            selectTab(item.getItemId());
            return true;
        });
        // add menu items
        Menu menu = this.bottomNavigation.getMenu();
        // Clearing first leaves only the configured items in the bar.
        menu.clear();
        // With three bar items, ids become 0, 1 and 2; a More item added below gets -1.
        int id = 0;
        for (Dictionary barDict : this.barItems.items) {
            MenuItem menuItem = menu.add(0, id, 0, MainApplication.getStringByName(barDict.getString("baseTitle")));
            menuItem.setIcon(MainApplication.getDrawableId(barDict.getString("image")));
            id++;
        }
        // add "more" item unless the bar provides it
        if (!MainApplication.storage.masterViews.getBoolean("moreFromNavBar")) {
            // Id -1 sends selectTab to its list branch, which reveals viewList.
            MenuItem menuItem = menu.add(0, -1, 0, "More");
            menuItem.setIcon(R.drawable.ic_more);
        }
        // set the adapter for the list view
        this.viewList.setAdapter(new ListItemAdapter(this, this.pageList));
        // show or hide items based on view state
        this.onBackStackChanged();
        // select the first bar item
        this.bottomNavigation.setSelectedItemId(MY_TRIP_VIEW);
        // Loads the first bar page explicitly after marking it selected.
        selectTab(MY_TRIP_VIEW);
        // notify the backup manager of changed data
        BackupManager bkManager = new BackupManager(MainApplication.appContext);
        // Tells the backup service that app data has changed, so a backup can be scheduled.
        bkManager.dataChanged();
    }

    /**
     * position is a barItems index, or negative to show the list; both branches clear the whole
     * back stack first.
     */
    public final void selectTab(int position) {
        Fragment newFragment = null;
        if (position >= 0) {
            // load fragment for tab item if there is one
            Dictionary barDict = (Dictionary) this.barItems.get(position);
            Fragment fragment = this.fragmentForPage(barDict);
            if (fragment != null) {
                // remove any views from the backstack
                final FragmentManager fragmentManager = this.fragmentManager;
                // POP_BACK_STACK_INCLUSIVE with a null name pops every entry, discarding sub pages
                // opened from the previous tab or the list.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // add selected fragment
                applyOrientation(fragment);
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out);
                // The tag is the fragment's pageTitle argument, so the fragment must carry
                // arguments.
                transaction.replace(R.id.view_controller_fragment, fragment, fragment.getArguments().getString("pageTitle"));
                transaction.commit();
                // Tab 0 is never kept as primaryFragment, so it stays null for that tab.
                if (position > 0) {
                    newFragment = fragment;
                }
                // For example selectTab(2) stores that tab's fragment, while a later selectTab(0)
                // resets primaryFragment to null.
                this.primaryFragment = newFragment;
            }
        } else {
            // remove any views from the backstack
            final FragmentManager fragmentManager = this.fragmentManager;
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // restore list view
            this.viewList.setVisibility(View.VISIBLE);
            // remove all loaded fragments
            List<Fragment> fragmentList = this.fragmentManager.getFragments();
            // Each loaded fragment is removed in its own transaction, and a screen view is logged
            // once per removed fragment, so none is logged when no fragments are loaded.
            for (Fragment secondaryFragment : fragmentList) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out);
                transaction.remove(secondaryFragment);
                transaction.commit();
                MainApplication.logScreenView("Action", "Main Menu");
            }
        }
        // Runs even when fragmentForPage returned null and nothing was shown.
        this.updateNavigationState(position);
    }

    /**
     * Sets the home button and title for a bar position: the home indicator depends on
     * moreFromNavBar, and the title on whether position is above 0.
     */
    public final void updateNavigationState(int position) {
        if (MainApplication.storage.masterViews.getBoolean("moreFromNavBar")) {
            // With moreFromNavBar, bar pages above 0 get a back arrow, tab 0 gets defaultIcon, and
            // negative positions get the theme default.
            if (position > 0) {
                // back arrow icon for bar item views
                Drawable drawable = MainApplication.appResources.getDrawable(R.drawable.ic_abc_ab_back_material);
                this.appBar.setHomeAsUpIndicator(drawable);
                this.appBar.setHomeButtonEnabled(true);
            } else if (position == 0) {
                // always show home icon for "tab 0"
                this.appBar.setHomeAsUpIndicator(this.defaultIcon);
                this.appBar.setHomeButtonEnabled(true);
            } else {
                // Passing 0 makes the action bar use the theme's default up indicator.
                this.appBar.setHomeAsUpIndicator(0);
                this.appBar.setHomeButtonEnabled(true);
            }
            this.appBar.setDisplayHomeAsUpEnabled(true);
        } else {
            // Without moreFromNavBar, the home button becomes the emergency button, but only when
            // it is enabled and an emergency contact exists.
            if (MainApplication.storage.masterViews.getBoolean("emergencyButton") && ContactActions.getInstance().emergencyContact() != null) {
                // show the emergency button on the action bar
                this.appBar.setHomeAsUpIndicator(R.drawable.ic_emergency);
                this.appBar.setDisplayHomeAsUpEnabled(true);
            } else {
                this.appBar.setDisplayHomeAsUpEnabled(false);
            }
        }
        // Pages above 0 show their localized bar title; tab 0 and the list show the logo instead.
        if (position > 0) {
            this.appBar.setDisplayShowTitleEnabled(true);
            this.appBar.setDisplayUseLogoEnabled(false);
            Dictionary barDict = (Dictionary) this.barItems.get(position);
            String stringName = MainApplication.getStringByName(barDict.getString("baseTitle"));
            this.appBar.setTitle(stringName);
        } else {
            this.appBar.setDisplayShowTitleEnabled(false);
            this.appBar.setDisplayUseLogoEnabled(true);
        }
    }

    // populate the options menu
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on each call.
        menu.clear();
        int count = this.fragmentManager.getBackStackEntryCount();
        // only when no sub page is shown
        if (count == 0) {
            getMenuInflater().inflate(R.menu.settings_menu, menu);
            // Exactly one of the two emergency items is kept, chosen by emergencyButtonSingle.
            if (MainApplication.storage.masterViews.getBoolean("emergencyButtonSingle")) {
                menu.removeItem(R.id.menuEmergencySingle);
            } else {
                menu.removeItem(R.id.menuEmergency);
            }
            Menu sMenu = menu.findItem(R.id.menuSettings).getSubMenu();
            sMenu.findItem(R.id.devicemenu).setTitle("Version: " + MainApplication.versionName);
            sMenu.findItem(R.id.devicemenunamebutton).setTitle("Name: " + MainApplication. appName);
            try {
                // check if a file exists as html resource
                AssetManager assetManager = MainApplication.appContext.getAssets();
                // The asset is opened only to test that it exists and is closed straight away; a
                // missing file throws IOException and drops the phrases help item.
                InputStream istr = assetManager.open("help/" + MainApplication.storage.getSeasonCode() + ".html");
                istr.close();
            } catch (IOException e) {
                // there is not an info file, disable the phrase help option
                Menu helpMenu = menu.findItem(R.id.menuHelp).getSubMenu();
                helpMenu.removeItem(R.id.menuHelpPhrases);
            }
            // tint icons
            this.tintMenuIcons(menu, R.id.menuEmergency);
        }
        // Returning true shows the menu even when it was left empty.
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // capture back button on toolbar
        if (item.getItemId() == android.R.id.home) {
            // subPageShown means the back stack is non-empty. With flags 0 only the top entry is
            // popped, unlike the inclusive pops in selectTab.
            if (this.subPageShown) {
                // close secondary fragment
                this.fragmentManager.popBackStack(null, 0);
            } else {
                // With moreFromNavBar on tab 0, home toggles: loaded fragments are cleared to show
                // the list, and with none loaded tab 0 is reloaded.
                if (MainApplication.storage.masterViews.getBoolean("moreFromNavBar") &&
                        this.bottomNavigation.getSelectedItemId() == MY_TRIP_VIEW) {
                    List<Fragment> fragmentList = this.fragmentManager.getFragments();
                    if (fragmentList.size() > 0) {
                        this.selectTab(-1);
                    } else {
                        this.selectTab(0);
                    }
                } else if (MainApplication.storage.masterViews.getBoolean("emergencyButton")) {
                    // show emergency contact alert
                    this.showEmergencyAlert();
                }
            }
            // Home is always consumed here; other items go to the superclass.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    // set visibility of action bar items
    public final void onBackStackChanged() {
        // determine if viewing a sub page
        final FragmentManager fragmentManager = this.fragmentManager;
        // Any back stack entry means a sub page is over the current tab or list.
        int count = fragmentManager.getBackStackEntryCount();
        this.subPageShown = (count > 0);
        // remember the sub page fragment
        if (this.subPageShown) {
            // The fragment now in the container, or null; it is kept in secondaryFragment.
            Fragment fragment = fragmentManager.findFragmentById(R.id.view_controller_fragment);
            if (fragment != null) {
                this.applyOrientation(fragment);
            }
            this.secondaryFragment = fragment;
        } else {
            this.secondaryFragment = null;
            // lock to portrait unless in debug mode
            if (!MainApplication.isDebugMode) {
                // With an empty back stack the screen is locked to portrait unless debug mode is
                // on.
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        // hide the on-screen keyboard
        View view = this.getCurrentFocus();
        // Only a focused view provides the window token needed to hide the keyboard.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // configure action bar
        if (this.subPageShown) {
            // sub page is being viewed
            this.appBar.setHomeAsUpIndicator(0);
            this.appBar.setDisplayHomeAsUpEnabled(true);
            if (MainApplication.storage.loaded) {
                this.appBar.setDisplayShowTitleEnabled(true);
                this.appBar.setDisplayUseLogoEnabled(false);
            }
            // show the page title
            Fragment activeFragment = fragmentManager.findFragmentById(R.id.view_controller_fragment);
            if (activeFragment != null) {
                // The logo is cleared so the sub page's pageTitle, the same value used as its tag,
                // is shown alone.
                this.appBar.setLogo(0);
                this.appBar.setTitle(activeFragment.getArguments().getString("pageTitle"));
            }
        } else {
            // With fragments loaded, the selected bar item id picks the state, and -1 when More is
            // selected; with none loaded, -1 sets the list state.
            if (this.fragmentManager.getFragments().size() > 0) {
                // fragments are loaded: use the selected bar item
                int index = this.bottomNavigation.getSelectedItemId();
                this.updateNavigationState(index);
            } else {
                this.updateNavigationState(-1);
            }
            // These run after updateNavigationState and override its title and logo flags, so once
            // loaded the logo shows at every position.
            if (MainApplication.storage.loaded) {
                this.appBar.setDisplayShowTitleEnabled(false);
                this.appBar.setDisplayUseLogoEnabled(true);
            } else {
                this.appBar.setLogo(R.mipmap.ic_launcher);
                // A leading space is put before the loading title.
                this.appBar.setTitle(" " + (this.getResources().getString(R.string.loading)));
            }
        }
        // Runs on every back stack change, both when a sub page opens and when one closes.
        this.showBarsTemporarily();
    }
}
