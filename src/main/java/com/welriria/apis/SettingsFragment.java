/*
 * Shows one of several settings screens, loaded from the XML preference resource named by the
 * prefType argument, and turns taps and saved changes into app-wide effects. onCreatePreferences
 * loads the screen and drops entries that do not apply. Taps open sub-screens, dialogs or system
 * settings, and onResume fills titles and summaries with the current values. While the screen is
 * visible, saved-preference changes set the changed flag, and onStop then pushes the new units,
 * cloud mode and stop-log setting into the app and broadcasts settingsChangedAction. The main
 * screen also listens for profile updates so its account title stays current.
 */
package com.welriria.apis;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.google.android.gms.common.GoogleApiAvailability;

import app.core2.AccountManager;
import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.MainApplication;
import app.main.MainActivity;
import plist.Dictionary;
import plist.DictionaryList;

public class SettingsFragment extends PreferenceFragmentCompat 
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Builds a fragment for one screen. The "Settings" title is only a placeholder until
	 * onCreatePreferences overwrites pageTitle with the loaded screen's own title.
	 */
	public static SettingsFragment newInstance(String prefType) {
		SettingsFragment settingsFrag = new SettingsFragment();
		Bundle frameArgs = new Bundle();
		// The Bundle is filled after setArguments, which works because the fragment keeps this
		// same Bundle object rather than a snapshot of it.
		settingsFrag.setArguments(frameArgs);
		
		frameArgs.putString("prefType", prefType);
		frameArgs.putString("pageTitle", "Settings");
		return settingsFrag;
	}
    
    /**
     * Sent from onStop after any change, prefixed with the resource package so other components
     * can filter for it.
     */
    public static final String settingsChangedAction = 
    		MainApplication.resourcePackage + ".settingsChanged";
	/**
	 * Parallel to resourceTypes: index i pairs a refresh-interval key with the view controller
	 * name it governs, so both arrays must keep the same length and order.
	 */
	public static final String[] resourceKeys = {
			"pref_refreshConditions", "pref_refreshLifts", "pref_refreshEvents",
			"pref_refreshDeals", "pref_refreshParking", "pref_refreshPhotos",
			"pref_refreshTrails", "pref_refreshCams"};
    
	public static final String[] resourceTypes = {
			"ConditionsViewController", "LiftsViewController", "EventViewController",
			"DealViewController", "ParkingViewController", "PhotoViewController",
			"TrailViewController", "CamViewController"
	};
	
	public Resources resources;
	public String prefType;
	public Bundle arguments;
	public MainActivity host;
	/**
	 * Set by onSharedPreferenceChanged and cleared by onStop, so the apply-and-broadcast work runs
	 * at most once per visible session.
	 */
	public boolean changed = false;
	
	/**
	 * Registered only for the main screen, and unregistered in onDestroy under the same condition.
	 */
	public final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAccountSummary();
		}
	};
	
	/**
	 * Array resource ids picked by updateCloudPreference for the cloud list's entries and values.
	 */
	public int valuesResId;
	public int entriesResId;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		host = (MainActivity) getActivity();
		arguments = getArguments();
		prefType = arguments.getString("prefType");
		
		resources = getResources();
		// prefType doubles as the XML resource name and as the root key passed to
		// setPreferencesFromResource.
		int resId = resources.getIdentifier(prefType, "xml", MainApplication.resourcePackage);
		
        setPreferencesFromResource(resId, prefType);
		
        if (prefType.equals("preferences_main")) {
	        final IntentFilter intentFilter = new IntentFilter(AccountManager.PROFILE_UPDATED);
	        MainApplication.localBroadcaster.registerReceiver(changeReceiver, intentFilter);
		}
		
        PreferenceScreen root = getPreferenceScreen();
        // Replaces the placeholder title from newInstance with the XML screen's title, so the host
        // sees the real page name.
        arguments.putString("pageTitle", root.getTitle().toString());
        
		if (prefType.equals("preferences_main")) {
			// Without season data, the season chooser is removed from its parent group.
			if (MainApplication.storage.hasSeasons == false) {
				Preference prefs = root.findPreference("pref_season");
				if (prefs != null) {
					prefs.getParent().removePreference(prefs);
				}
			}
		} else if (prefType.equals("preferences_track")) {
			updateCloudPreference();
			// A result other than 0 (ConnectionResult.SUCCESS) means Google Play services are
			// unusable, so the cloud option is dropped.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
					MainApplication.appContext)!=0) {
				Preference prefs = root.findPreference("pref_useCloud");
				if (prefs != null) {
					prefs.getParent().removePreference(prefs);
				}
			}
			
			// The Strava entry stays only where the resort offers Strava.
			if (MainApplication.isStravaOffered == false) {
				Preference prefs = root.findPreference("pref_stravaconnect");
				if (prefs != null) {
					prefs.getParent().removePreference(prefs);
				}
			}
		} else if (prefType.equals("preferences_refresh")) {
			// For each controller type, a refresh setting is kept only if some view item uses that
			// controller.
			for (int i=0; i<resourceTypes.length; i++) {
				DictionaryList viewItems;
				String controllerType = resourceTypes[i];
				
				// With resort code 11, view items come from the bundled MountainViews
				// dictionary instead of storage.
				if (MainApplication.resortCode == 11) {
					Dictionary resourceInfo = (Dictionary) AppUtils.loadPlist(null,
							"MountainViews");
					viewItems = resourceInfo.getList("viewItems");
				} else {
					Dictionary resourceInfo = MainApplication.storage.masterViews;
					viewItems = resourceInfo.getList("viewItems");
				}
				
				// idx counts the items scanned before a match. For example, with 5 view items and
				// none named "CamViewController", the loop ends with idx 5, which equals the size,
				// so "pref_refreshCams" is removed.
				int idx = 0;
				for (Object entry : viewItems.items) {
					Dictionary item = (Dictionary) entry;
					updateIntervalSummary(resourceKeys[i]);
					if (item.getString("controllerName").equals(controllerType)) {
						break;
					}
					idx++;
				}
				// no view uses this controller, so its refresh setting is hidden
				if (idx == viewItems.items.size()) {
					Preference pref = findPreference(resourceKeys[i]);
					root.removePreference(pref);
				}
			}
        }

		// Baseline cloud mode that onStop compares against to decide whether cloud settings really
		// changed.
		cloudMode = AppPrefs.getStringInt("pref_useCloud");
	}
	
	@Override
	public boolean onPreferenceTreeClick(Preference pref) {
	
		String key = pref.getKey();
		
		// Only these entries are logged as screen views, using the preference's visible title.
		if (key.equals("preferences_track")
			|| key.equals("pref_units") 
			|| key.equals("pref_season") 
			|| key.equals("pref_notifications") 
			|| key.equals("pref_analytics") 
			|| key.equals("pref_refreshDefaults") 
			|| key.equals("pref_system")) {
			MainApplication.logScreenView("Action", String.format("Settings: %s", pref.getTitle()));
		}
		
		// if the preference is a sub-menu, we actually want to
		// load a new fragment
		if (key.equals("pref_manageAccount")) {
			AccountManager.getInstance().showManageDialog(host, true);
			// Handled cases return false to let default click handling continue, while sub-screen
			// navigation returns true.
			return false;
		} else if (key.equals("pref_notifications")) {
    		SectionedListController pushFrag = PushViewController.newInstance(null);
    		pushFrag.args.putBoolean("hideHeader", true);
    		host.replaceFragment(pushFrag);
			return false;
		} else if (key.equals("pref_useCloud")) {
			updateCloudPreference();
			return false;
		} else if (key.equals("preferences_track")) {
			host.replaceFragment(newInstance(key));
			return true;
		} else if (key.equals("preferences_refresh")) {
			host.replaceFragment(newInstance(key));
			return true;
		} else if (key.equals("pref_refreshConditions")
				|| key.equals("pref_refreshLifts")
				|| key.equals("pref_refreshEvents")
				|| key.equals("pref_refreshDeals")
				|| key.equals("pref_refreshParking")
				|| key.equals("pref_refreshPhotos")
				|| key.equals("pref_refreshTrails")
				|| key.equals("pref_refreshCams")) {
			// The stored interval is in milliseconds and is converted to whole minutes. For
			// example, 5,400,000 ms becomes 90 minutes, which the dialog receives as 1 hour and 30
			// minutes.
			int interval = (int) (AppPrefs.getRefreshInterval(key) / DateUtils.MINUTE_IN_MILLIS);
			Dialog dialog = new RefreshIntervalDialog(host, timeChangeListener, 
					interval / 60, interval % 60, pref.getTitle());
			// Records which refresh key the open dialog edits. The listener passed to the dialog
			// was built with this fragment.
			pendingKey = key;
			dialog.show();
			return true;
		} else if (key.equals("pref_refreshDefaults")) {
			// Writes -1 to every refresh key and then redraws each summary.
			for (String idx: resourceKeys) {
				AppPrefs.putRefreshInterval(-1, idx);
				updateIntervalSummary(idx);
			}
			return false;
		} else if (key.equals("pref_system")) {
	        Intent intent = new Intent();
	        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	        // Opens the system's app-details page for this package.
	        Uri uri = Uri.fromParts("package", MainApplication.resourcePackage, null);
	        intent.setData(uri);
	        startActivity(intent);
	        return true;
		} else if (key.equals("pref_stravaconnect")) {
			BroadcastFragment strava = new BroadcastFragment();
	    	Bundle args = new Bundle();
	    	strava.setArguments(args);
			args.putString("pageTitle", "Strava");
			host.replaceFragment(strava);
			return true;
		}

		return false;
	}
	
	/**
	 * cloudMode is the baseline set at creation and after each applied change.
	 */
	public int cloudMode;
	public String pendingKey;
	
	/**
	 * Chooses the cloud list's choices from the saved mode: off_* arrays when the mode is 0, and
	 * on_* arrays otherwise. The local cloudMode here shadows the field and leaves it untouched.
	 */
	public void updateCloudPreference() {
		ListPreference listPref = (ListPreference) findPreference("pref_useCloud");
		int cloudMode = AppPrefs.getStringInt("pref_useCloud");
		
		if (cloudMode == 0) {
			entriesResId = R.array.off_strings;
			valuesResId = R.array.off_values;
		} else {
			entriesResId = R.array.on_strings;
			valuesResId = R.array.on_values;
		}
		
		listPref.setEntries(listPref.getContext().getResources().getTextArray(entriesResId));
		listPref.setEntryValues(listPref.getContext().getResources().getTextArray(valuesResId));

	}
	
	public final TimeSetListener timeChangeListener = new TimeSetListener(this);
	
	/**
	 * Only the main screen has the account entry. The title shows the user's display_name when a
	 * user id exists.
	 */
	public void updateAccountSummary() {
		if (prefType.equals("preferences_main")) {
			Preference accountPref = findPreference("pref_manageAccount");
			if (AccountManager.getInstance().getCurrentUserId() != null) {
				accountPref.setTitle("Manage Profile:   Signed in as "
						+ AccountManager.getInstance().user.getString("display_name"));
			} else {
				accountPref.setTitle("Profile & Account:  not signed in");
			}
		}
	}
	
	/**
	 * Returns false only when this screen has no preference with the key.
	 * onSharedPreferenceChanged relies on that to decide whether a change concerns this screen.
	 */
	public boolean updateIntervalSummary(String key) {
		Preference pref = findPreference(key);
		if (pref == null) {
			return false;
		}
		if (prefType.equals("preferences_refresh")) {
			if (key.equals("pref_refreshConditions")
					|| key.equals("pref_refreshLifts")
					|| key.equals("pref_refreshEvents")
					|| key.equals("pref_refreshDeals")
					|| key.equals("pref_refreshParking")
					|| key.equals("pref_refreshPhotos")
					|| key.equals("pref_refreshTrails")
					|| key.equals("pref_refreshCams")) {				
				int interval = (int) (AppPrefs.getRefreshInterval(key) / DateUtils.MINUTE_IN_MILLIS);
				int hours = interval / 60;
				int minutes = interval % 60;
				
				// Worked examples: 45 minutes gives "45 min", 120 gives "2 hr", 90 gives "1 hr 30
				// min", and 0 gives "0 min".
				String summary = hours == 0 ? String.format("%d min", minutes) 
						: minutes == 0 ? String.format("%d hr", hours) 
						: String.format("%d hr %d min", hours, minutes);
						
				pref.setSummary(summary);
			}
		}
		return true;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the host's menu items while settings are shown. The call to setHasOptionsMenu in
		// onCreateView enables this callback.
		menu.clear();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		view.setBackgroundColor(MainApplication.instance.getColor(android.R.color.background_light));
        
		Drawable divider = MainApplication.instance.getDrawable(R.drawable.settings_list_divider);
		setDivider(divider);
		
		TypedValue typedValue = new TypedValue();
	    // Pads the top of the list by the theme's action bar height so the first row sits below
	    // the bar.
	    if (host.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
	        view.setPadding(0, TypedValue.complexToDimensionPixelSize(
	        		typedValue.data, resources.getDisplayMetrics()), 0, 0);
	    } else {
	    	// When the theme lacks that attribute, a fixed 96-pixel padding is used instead.
	    	view.setPadding(0, 6 * 16, 0, 0);
	    }
	    
        setHasOptionsMenu(true);
        return view;
	}
	
	@Override
	public void onDestroy() {
		// Matches the registration in onCreatePreferences, which happens only for the main screen.
		if (prefType.equals("preferences_main")) {
			MainApplication.localBroadcaster.unregisterReceiver(changeReceiver);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// Paired with registration in onResume, so changes are tracked only while the screen is in
		// front.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		if (prefType.equals("preferences_main")) {
			updateAccountSummary();
			updateListSummary("pref_units");
			updateListSummary("pref_season");
			updateListSummary("pref_analytics");
		} else if (prefType.equals("preferences_track")) {
			updateListSummary("pref_useCloud");
			updateListSummary("pref_stoplogs");
			updateListSummary("pref_suspend");
			updateListSummary("pref_replayrate");
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// Any saved key that has a preference on this screen marks the session changed and
		// refreshes that entry's summary.
		if (updateIntervalSummary(key)) {
			changed = true;
			updateListSummary(key);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (prefType.equals("preferences_main")) {
			MainApplication.logScreenView("Action", "Settings");
		}
	}
	
	/**
	 * For a ListPreference with entries, rewrites its title as "label:  current entry", taking the
	 * label from a string resource chosen by key. Other preference types are left as they are.
	 */
	public void updateListSummary(String key) {
		int id = 0;
		Preference pref = findPreference(key);
	
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			
			//show the current entry name next to the label
		    if (listPref.getEntries().length > 0) {
		    	if (key.equals("pref_units")) {
			        id = R.string.units;
			    } else if (key.equals("pref_season")) {
			        id = R.string.season;
			    } else if (key.equals("pref_analytics")) {
			        id = R.string.analytics;
			    } else if (key.equals("pref_useCloud")) {
			        id = R.string.cloud;
			    } else if (key.equals("pref_stoplogs")) {
			        id = R.string.log;
			    } else if (key.equals("pref_suspend")) {
			    	id = R.string.suspend;
			    } else if (key.equals("pref_replayrate")) {
			        id = R.string.playback;
			    } else if (key.equals("pref_stravaconnect")) {
			    	id = R.string.stravaconnect;
			    }
		    	
		      	String title = resources.getString(id);
		        CharSequence choice = listPref.getEntry();
		        pref.setTitle(String.format("%s:  %s", title, choice));
		    }
		}
	}
	
	@Override
	public void onStop() {
		// Applies the session's changes once. The main screen reloads the metric flag, and the
		// track screen applies cloud and stop-log settings.
		if (changed) {
			if (prefType.equals("preferences_main")) {
				AppUtils.useMetric = AppPrefs.getStringFlag("pref_units");
			} else if (prefType.equals("preferences_track")) {
				
				AppContext appContext = AppContext.getInstance();

				int newCloudMode = AppPrefs.getStringInt("pref_useCloud");

				// A changed cloud mode resets the update interval to 20, calls setUseCloud and
				// updates the baseline. Any non-zero new mode also marks an upload pending and
				// sets cloudFirstRun.
				if (cloudMode != newCloudMode) {
					if (newCloudMode != 0) {
						MainApplication.uploadPending = true;
						// Enabling cloud from off also marks an upload pending and sets
						// cloudFirstRun.
						AppPrefs.putBoolean("cloudFirstRun", true);
					}
					
					appContext.setUpdateInterval(20);
					MainApplication.setUseCloud(newCloudMode);
					cloudMode = newCloudMode;
				}

				// The saved stop-log value is used as an index into AppContext.stopLogValues, and
				// the result is committed with apply.
				appContext.stopLogs = AppContext.stopLogValues[AppPrefs.getStringInt("pref_stoplogs")];
				appContext.apply();
			}
			
			// Broadcasts once per changed session, and changed is then cleared so a later stop
			// without edits sends nothing.
			MainApplication.sendEvent(settingsChangedAction);
			changed = false;
		}
		super.onStop();
	}
	
}
