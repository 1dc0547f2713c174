/*
 * Drives the tracking screen as a sectioned list whose sections come from a plist chosen in
 * onCreate; each section dictionary has an identifier that the list callbacks compare to decide
 * counts, row types, headers and actions. The logs section reads DeviceRegistry's log list. The
 * campaigns and milestones sections read LeaderManager's leaderCache and campaignCache, and the
 * count, view type and popup for a row must use the same list. Outside modern mode the logs
 * section starts with an extra summary row, so log rows are offset by one. Taps, button taps and
 * deletes open detail, map, leaderboard, tips, popup or dialog screens and record the chosen log
 * in activeDictionary, which other classes read through the static accessors.
 */
package com.welriria.apis;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import androidx.appcompat.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import app.core.TaskDispatcher;
import app.core2.AppContext;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.DeviceRegistry;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.Dictionary;
import plist.DictionaryList;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.EnumMap;

/**
 * pa, vInflater, recyclerView, lFilter, lReceiver and collapsibleSections are not declared here
 * and come from SectionedListController or its parents.
 */
public class TrackViewController extends SectionedListController
{
	/**
	 * Row view types: viewTypeAt picks one per row and holderForType builds the matching holder;
	 * any other value, such as viewTypeAt's starting value 99, gets a ListRowHolder.
	 */
	private final static int TC_INFO = 0;
	private final static int TC_SWITCH = 1;
	private final static int TC_TRACK_SEASON = 2;
	private final static int TC_TRACKDETAIL = 3;
	private final static int TC_IMAGE = 4;
	private final static int TC_TODAY = 5;
	private final static int TC_SUMMARY = 6;
	private final static int TC_ACHIEVEMENT = 7;
	private final static int TC_FILLER = 8;
	private final static int TC_SUBHEAD = 9;
	
	/**
	 * Header view types returned by headerTypeForSection and turned into holders by headerForType.
	 */
	private static final int TH_SIGNIN = -48;
	private static final int TH_TRACK = -49;
	private static final int TH_ACHIEVEMENT = -50;

	/**
	 * Values of a section's identifier key, which the list callbacks compare to choose counts,
	 * types and actions.
	 */
	private static final String kTrackSectionCampaigns = "track_campaigns";
	private static final String kTrackSectionGeneral = "track_general";
	private static final String kTrackSectionLeaderboard = "track_leaderboard";
	private static final String kTrackSectionLogs = "track_logs";
	private static final String kTrackSectionMilestones = "track_milestones";
	private static final String kTrackSectionSignIn = "track_signin";

	/**
	 * Keys read inside each section dictionary of the loaded plist.
	 */
	private static final String kTrackSectionClass = "class";
	private static final String kTrackSectionCollapsible = "collapsible";
	private static final String kTrackSectionHeader = "header";
	private static final String kTrackSectionIdentifier = "identifier";
	private static final String kTrackSectionRows = "rows";
	private static final String kTrackSectionSelectable = "selectable";
	private static final String kTrackSectionSubtitle = "subtitle";
	private static final String kTrackSectionTitle = "title";

	/**
	 * Cell identifier values; viewTypeAt maps the today and summary ones, plus decoration and
	 * track below, to special row types in the general section.
	 */
	private static final String kTrackRowLeaderboard = "LeaderboardCell";
	private static final String kTrackRowAchievement = "AchievementCell";
	private static final String kTrackRowFiller = "FillerCell";
	private static final String kTrackRowToday = "TrackTodayCell";
	private static final String kTrackRowSummary = "TrackSummaryCell";
	private static final String kTrackRowDecoration = "decoration";
	
	/**
	 * tappedAt matches the literal strings "leaderboard" and "tips", which equal these two
	 * constants.
	 */
	private static final String kTrackRowTrack = "track";
	private static final String kTrackRowLeader = "leaderboard";
	private static final String kTrackRowTips = "tips";

	/**
	 * Values tappedButtonAt compares to choose between today's detail, the 2D map and the 3D map.
	 */
	private static final String kButtonToday = "today";
	private static final String kButton2d = "2d";
	private static final String kButton3d = "3d";
	
	/**
	 * Key that holds a row's cell identifier in each row dictionary.
	 */
	private static final String kCellIdentifier = "cellIdentifier";
	
	/**
	 * Both handlers are built around this controller with a selector number; onCreate hands the
	 * receiver to the base class and registers the listener for two result keys.
	 */
	private final BroadcastReceiver receiver = new ActionReceiver(this, 2);
	private final FragmentResultListener resultListener = new FragmentResultHandler(this, 3);
	
	/**
	 * Section dictionaries from the loaded plist in display order, so a section index is a
	 * position in this list.
	 */
	private DictionaryList sections;
	
	/**
	 * Log last tapped, opened or picked for deletion; it can be null after a tap on a row with no
	 * log or when today has no log.
	 */
	private Dictionary activeDictionary;
	/**
	 * Read from the plist's modernMode flag; when false the logs section gets a leading summary
	 * row and log rows shift down by one.
	 */
	private boolean modernMode;
	/**
	 * True when any season map has a gridXOrigin key; set once in onCreate.
	 */
	private boolean has2Dmap;
	
	private Dictionary trackDictionary;
	
	/**
	 * Only the logs section can be edited, and only when it shows more than one row: outside
	 * modern mode with no logs the lone summary row is not editable, while two logs give three
	 * rows and any of them is editable.
	 */
	@Override
	public boolean canEditItemAt(IndexPath indexPath) {
		Dictionary regInfo = dictionaryForSection(indexPath.section);
		String sectionIdentifier = regInfo.getString(kTrackSectionIdentifier);
		if (sectionIdentifier.equals(kTrackSectionLogs)) {
			int last = numberOfRowsInSection(indexPath.section);
			if (last > 1) return true;
		}
		return false;
	}

	/**
	 * Builds the help page name from flags. For example, not summer, is3dEnabled set and
	 * no Strava offered gives Logging_lb_3d.html.
	 */
	private WebViewController controllerForTips() {
		String block = "Logging";
        if (MainApplication.storage.summer) block += "_summer";
        else block += "_lb";
        if (MainApplication.is3dEnabled) block += "_3d";
        if (MainApplication.isStravaOffered) block += "_strava";
        return WebViewController.newInstance("file:///android_asset/help/" + block + ".html", "Tracking Tips");	}
	
	private Dictionary dictionaryForSection(int section) {
		return sections.getDictionary(section);
	}

	/**
	 * Reads the plist row list, so it fits sections whose rows are static, not the logs or
	 * achievement sections whose counts come from other lists.
	 */
	private Dictionary dictionaryForSectionRow(IndexPath indexPath) {
		Dictionary regInfo = dictionaryForSection(indexPath.section);
		DictionaryList rows = regInfo.getList(kTrackSectionRows);
		return (Dictionary)rows.get(indexPath.row);
	}
	
	/**
	 * Returns null for any other type, including EMPTYSECTIONHEADER and DEFAULTSECTIONHEADER.
	 */
	@Override
	public BaseRowHolder headerForType(int type)	{
		if (type == TH_TRACK) return new SectionHeaderHolder(this, 1);
		if (type == TH_ACHIEVEMENT) return new SectionHeaderHolder(this, 0);
		if (type == TH_SIGNIN) return new BannerHolder(this);
		return null;
	}
	
	@Override
	public int headerTypeForSection(int section)	{
		Dictionary regInfo = dictionaryForSection(section);
		String sectionIdentifier;
		// only show headers if they are explicitly tagged
		Dictionary header = (Dictionary)regInfo.get(kTrackSectionHeader);
		if (header != null) {
			sectionIdentifier = regInfo.getString(kTrackSectionIdentifier);
			if (kTrackSectionLogs.equals(sectionIdentifier)) {
				// In modern mode the logs header is the track header only while logs exist and is
				// empty otherwise; outside modern mode it is the default header.
				return (modernMode ? (DeviceRegistry.getInstance().getLogs().items.size() > 0 ? TH_TRACK : EMPTYSECTIONHEADER): DEFAULTSECTIONHEADER);
			}
			else if (kTrackSectionSignIn.equals(sectionIdentifier)) return TH_SIGNIN;
			else if (kTrackSectionLeaderboard.equals(sectionIdentifier)) return TH_ACHIEVEMENT;
			else if (kTrackSectionCampaigns.equals(sectionIdentifier)) {
				// Campaigns test leaderCache and milestones test campaignCache, the same lists
				// numberOfRowsInSection counts, so the header appears only over a non-empty
				// section.
				return (LeaderManager.getInstance().leaderCache.items.size() > 0 ? TH_ACHIEVEMENT :  EMPTYSECTIONHEADER);
			}
			else if (kTrackSectionMilestones.equals(sectionIdentifier)) {
				return (LeaderManager.getInstance().campaignCache.items.size() > 0 ? TH_ACHIEVEMENT :  EMPTYSECTIONHEADER);
			}
		}
		return EMPTYSECTIONHEADER;
	}
	
	@Override
	public BaseRowHolder holderForType(int type) {
		if (type == TC_SUMMARY) {
			return new StatsViewHolder(this);			
		}
		if (type == TC_TRACK_SEASON) return new SummaryRowHolder(this, 2);
		if (type == TC_TRACKDETAIL) return new ListRowHolder(this);
		if (type == TC_IMAGE) return new BannerRowHolder(this, 0);
		if (type == TC_INFO) return new RowViewHolder(this, 3);
		if (type == TC_SWITCH) return new TrackingSwitchRow(this);
		if (type == TC_TODAY) return new TrackInfoHolder(this);
		if (type == TC_ACHIEVEMENT) return new TrackRowHolder(this);
		// Filler rows inflate their layout against the recycler view without attaching it.
		if (type == TC_FILLER) return new EmptyViewHolder(this, vInflater.inflate(R.layout.list_filler, recyclerView, false));
		if (type == TC_SUBHEAD) return new SubheadingViewHolder(this);
		return new ListRowHolder(this);}

	/**
	 * Returns true when notifications are on and the tracking channel is not muted; a missing
	 * channel counts as not muted. Otherwise it may show an explaining alert and returns false.
	 */
	private boolean notificationsOKOnSwitch(SwitchCompat switchView) {
		NotificationChannel channel = TaskDispatcher.getNotificationManager().getNotificationChannel(".tracking");
		if (!TaskDispatcher.getNotificationManager().areNotificationsEnabled() || channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
			Date date = AppPrefs.getDate("showTrackingNotifications");
			// A null date means the alert was never shown; a past date means its snooze has run
			// out. While snoozed, the method falls through and returns true.
			if (date == null || date.before(new Date())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(pa, R.style.Theme_Dialog_Alert);
                builder.setIcon(R.drawable.ic_info);
                builder.setTitle("Tracking Notifications");
                builder.setMessage("To be notified if tracking stops when the app is in the background, allow it to show notifications (recommended).");
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setPositiveButton("Configure…", new MultiActionClickListener(this, 2));
				// The negative listener is built around the switch view rather than this
				// controller.
				builder.setNegativeButton("Not Now", new MultiActionClickListener(switchView, 5));
				pa.showAlert(builder.create(), "TrackNoteAlert",  false, true);
				// Snooze: an alert shown now is not shown again until two days of oneDayMillis
				// have passed, whichever button is tapped.
				AppPrefs.putDate("showTrackingNotifications", new Date( System.currentTimeMillis() + 2L*MainApplication.oneDayMillis));
				return false;
		}}
		return true;}
	
	private IndexPath sectionRowFor(String section, String row) {
		IndexPath result = new IndexPath();
		for(Object sectionItem : sections.items) {
			Dictionary sectionInfo = (Dictionary)sectionItem;
			if (sectionInfo.getString(kTrackSectionIdentifier).equals(section)) {
				DictionaryList rows = sectionInfo.getList(kTrackSectionRows);
				for(Object rowItem : rows.items) {
					if (((Dictionary)rowItem).getString(kCellIdentifier).equals(row)) return result;
					result.row++;
			}}
			result.section++;
		}
		return result;
	}
	
	/**
	 * Returns the index of the first section with that identifier, or -1 when none matches.
	 */
	private int sectionFor(String sectionId) {
		int i = 0;
		for(Object sectionItem : sections.items) {
			if (((Dictionary)sectionItem).getString(kTrackSectionIdentifier).equals(sectionId)) return i;
			i++;
		}
		return -1;}
	
	public static TrackViewController newInstance(Dictionary parms) {
		return new TrackViewController();
	}
	
	/**
	 * Picks the cache by section the same way numberOfRowsInSection counts rows, so indexPath.row
	 * indexes that cache directly.
	 */
	private void showPopupForAchievement(IndexPath indexPath) {
		Dictionary achievementInfo;
		Dictionary regInfo = dictionaryForSection(indexPath.section);
		String section = regInfo.getString(kTrackSectionIdentifier);
		if (section.equals(kTrackSectionMilestones)) achievementInfo = LeaderManager.getInstance().campaignCache.getDictionary(indexPath.row);
		else achievementInfo = LeaderManager.getInstance().leaderCache.getDictionary(indexPath.row);
		// A subheading row (one with a subgroup key) is no achievement and has no popup.
		if (achievementInfo.map.containsKey("subgroup")) return;
		LayoutInflater inflater = pa.getLayoutInflater();
		View desc = inflater.inflate(R.layout.achievement_popup, null);
		TextView typeView = desc.findViewById(R.id.description1);
		TextView descView = desc.findViewById(R.id.description2);
		ImageView iconView = desc.findViewById(R.id.campaignicon);
		ImageView qrView = desc.findViewById(R.id.qrcode);
		// Subtype 3 selects the milestone wording; any other value selects the challenge wording.
		String type = (achievementInfo.getInt("subtype") == 3 ? "Milestone Achieved!" : "Challenge Completed!");
		typeView.setText(type);
		descView.setText(achievementInfo.getString("description"));
		// The icon is copied from the on-screen row's badge, so the tapped row must be bound as a
		// TrackRowHolder, which viewTypeAt gives to non-subheading achievement rows.
		iconView.setImageDrawable(((TrackRowHolder)viewForSectionRow(indexPath)).badgeView.getDrawable());
		if (!achievementInfo.getBoolean("rewardAllowed")) qrView.setVisibility(View.GONE);
		else {
			Bitmap qr = null;
			try {
				// Square side in pixels: 280 scaled by screen density, so a density of 2.0 gives
				// 560.
				int rewardsize = (int)(MainApplication.density * 280.0);
				String text = "a test string";
				EnumMap<EncodeHintType,Object> hintMap = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
			    // Asks the encoder for a quiet zone one module wide around the code.
			    hintMap.put(EncodeHintType.MARGIN, 1);
			    BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, rewardsize, rewardsize, hintMap);
			    // render the QR matrix into the bitmap
			    qr = Bitmap.createBitmap(rewardsize, rewardsize, Bitmap.Config.RGB_565);
			    // Each bitmap pixel takes one matrix cell, since the matrix was encoded at the
			    // bitmap's own size.
			    for (int x = 0; x < rewardsize; x++) {
			        for (int y = 0; y < rewardsize; y++) {
			            qr.setPixel(x, y, (matrix.get(x,y) ? Color.BLACK : Color.WHITE));
			    }}
			} catch (Exception e) {}
			// If encoding threw, qr is still null here and the view is given no bitmap.
			qrView.setImageBitmap(qr);
		}
		pa.showPopup(desc, 0);
	}
	
	/**
	 * Static accessors let other classes read this controller's private state and call its private
	 * helpers.
	 */
	public static Dictionary getActiveDictionary(TrackViewController controller) {return controller.activeDictionary;}
	public static boolean getHas2Dmap(TrackViewController controller) {return controller.has2Dmap;}
	public static boolean isModernMode(TrackViewController controller) {return controller.modernMode;}
	public static Dictionary getDictionaryForSection(TrackViewController controller, int section) {return controller.dictionaryForSection(section);}
	public static Dictionary getDictionaryForSectionRow(TrackViewController controller, IndexPath section) {return controller.dictionaryForSectionRow(section);}
	public static boolean checkNotificationsOnSwitch(TrackViewController controller, SwitchCompat switchView) {return controller.notificationsOKOnSwitch(switchView);}
	public static int findSection(TrackViewController controller, String id) {return controller.sectionFor(id);}

	/**
	 * A collapsible section shows no rows until its collapsibleSections flag is set. Logs,
	 * campaigns and milestones take counts from live lists, and every other section counts its
	 * plist rows; three logs outside modern mode give four rows.
	 */
	@Override
	public int numberOfRowsInSection(int section)	{
		Dictionary regInfo = dictionaryForSection(section);
		boolean collapsible = regInfo.getBoolean(kTrackSectionCollapsible) && !collapsibleSections[section];
		if (collapsible) return 0;
		String sectionIdentifier = regInfo.getString(kTrackSectionIdentifier);
		if (sectionIdentifier.equals(kTrackSectionLogs)) return DeviceRegistry.getInstance().getLogs().items.size() + (modernMode ? 0 : 1);	// extra static header row unless in modern mode
		else if (sectionIdentifier.equals(kTrackSectionCampaigns)) return LeaderManager.getInstance().leaderCache.items.size();
		else if (sectionIdentifier.equals(kTrackSectionMilestones)) return LeaderManager.getInstance().campaignCache.items.size();
		DictionaryList rows = regInfo.getList(kTrackSectionRows);
		return rows.items.size();
	}

	/**
	 * Maps a logs row to its log: row 3 is log 2 outside modern mode and log 3 in modern mode.
	 * Returns null when there are no logs.
	 */
	public Dictionary logForSectionRow(IndexPath indexPath) {	
		DictionaryList logs = DeviceRegistry.getInstance().getLogs();
		Dictionary logInfo = null;
		if (logs.items.size() > 0) logInfo = (Dictionary)logs.get(indexPath.row - (modernMode ? 0 : 1));		// row 0 is the static header unless in modern mode
		return logInfo;}

	@Override
	public int numberOfSections()	{
		return sections.items.size();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);                // this creates the menu
		
		Dictionary treeDict = null;
		// Summer mode tries its own plist first and falls back to the regular one if that load
		// returns null; with ads disabled the New variant is loaded.
		if (MainApplication.storage.summer) treeDict = (Dictionary)AppUtils.loadPlist(null, "TrackParameters_summer");
		if (treeDict == null) treeDict = (Dictionary)AppUtils.loadPlist(null, MainApplication.isAdsDisabled ?  "TrackParametersNew" : "TrackParameters");
        trackDictionary = treeDict;
		sections = trackDictionary.getList("sections");
		modernMode = trackDictionary.getBoolean("modernMode");
		// The filter lists the broadcasts the receiver handles: settings changes, app state
		// changes, log data updates and leaderboard campaign, image and user updates.
		lFilter = new IntentFilter(SettingsFragment.settingsChangedAction);
		lFilter.addAction(AppContext.ACTION_STATE_CHANGED);
		lFilter.addAction(DeviceRegistry.ACTION_DATA_UPDATED);
		lFilter.addAction(LeaderManager.LEADER_CAMPAIGNS_UPDATED);
		lFilter.addAction(LeaderManager.LEADER_CAMPAIGN_IMAGE_LOADED);
		lFilter.addAction(LeaderManager.LEAD_USER_UPDATED);
		lReceiver = receiver;
		// Results from the choice list and track detail screens go to the same listener.
		getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, resultListener);
		getParentFragmentManager().setFragmentResultListener("TrackDetailController", this, resultListener);
		// Stops at the first season map that has a gridXOrigin key.
		for (Object map : MainApplication.storage.getSeasonMaps().items)
			if (((Dictionary)map).map.containsKey("gridXOrigin")) {
				has2Dmap = true;
				break;
		}
		// Pull to refresh is enabled only in modern mode, where startRefresh reloads leaderboard
		// extras.
		if (modernMode) refreshEnabled(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Outside modern mode the menu stays empty. The season submenu gets one item per entry of
		// seasonPrefs' values dictionary, looked up by keys "0", "1" and so on, and each item's id
		// is its index.
		menu.clear();
		if (modernMode) {
			inflater.inflate(R.menu.tracks, menu);
			SubMenu seasonMenu = menu.findItem(R.id.showseasons).getSubMenu();
			Dictionary menuItemsList = (Dictionary)DeviceRegistry.seasonPrefs.get("values");
			for(int i = 0; i < menuItemsList.map.size(); i++)
			{
				MenuItem item = seasonMenu.add(R.id.groupSeasons, i, 0,  menuItemsList.getString(String.format("%d", i)));
				// Checks the item matching the saved seasonYear; the group is made exclusive, so
				// only one item stays checked.
				if (i == AppPrefs.getIntPref("seasonYear")) item.setChecked(true);
			}
			seasonMenu.setGroupCheckable(R.id.groupSeasons,true, true);
			pa.tintMenuIcons(menu);}}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		int groupId = item.getGroupId();
		if (itemId == R.id.trackingtips) {
			pa.addFragment(controllerForTips(), "trackingTips");
			return true;
		}
		else if (groupId == R.id.groupSeasons) {
			// The item id is the season index given in onCreateOptionsMenu; it is saved as the
			// seasonYear pref and as seasonPrefs state before the registry reloads.
			AppPrefs.putInt(itemId, "seasonYear");
			DeviceRegistry.seasonPrefs.put(itemId, "state");
			item.setChecked(true);
			DeviceRegistry.getInstance().reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        if (modernMode) LeaderManager.getInstance().refreshLeaderboardExtras(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// With no current state, the cloud setting is reapplied from its saved pref before the
		// screen view is logged.
		if (MainApplication.currentState == null) {
			int value = AppPrefs.getStringInt("pref_useCloud");
    		MainApplication.setUseCloud(value);
		}
		MainApplication.logScreenView("Activity", "Tracks");
	}

	@Override
	public void removeItemAt(IndexPath indexPath) {
		Dictionary regInfo = dictionaryForSection(indexPath.section);
		String sectionIdentifier = regInfo.getString(kTrackSectionIdentifier);
		if (sectionIdentifier.equals(kTrackSectionLogs)) {
			String title;
			// special case for delete row - confirmation is delete all logs
			if (modernMode || indexPath.row > 0) {
				Dictionary logInfo = (Dictionary)DeviceRegistry.getInstance().getLogs().get(modernMode ? indexPath.row : indexPath.row - 1);
				// Kept so the log stays reachable through getActiveDictionary while the dialog is
				// open.
				activeDictionary = logInfo;
				title =  "Really delete tracks for " + DeviceRegistry.formatTitle(logInfo) + "?";
			}
			else title = "Really delete all tracks for " + DeviceRegistry.summaryPeriodName()+"?";
			
			AlertDialog.Builder builder = new AlertDialog.Builder(pa, R.style.Theme_Dialog_Alert).setTitle(title);
			builder.setMessage("You cannot restore deleted tracks.");
			builder.setIcon(R.drawable.ic_info);
			// Both listeners get the index path; 1 marks Delete and 0 marks Cancel.
			builder.setPositiveButton("Delete", new TrackDialogClickListener(this, indexPath, 1));
			builder.setNegativeButton("Cancel", new TrackDialogClickListener(this, indexPath, 0));
			pa.showAlert(builder.create(), "DeleteTracksAlert",  false, false);
		}
	}
	
	@Override
	public void startRefresh() {
		if (modernMode) LeaderManager.getInstance().refreshLeaderboardExtras(true);
		endRefresh();
	}
	
	@Override
	public void tappedAccessoryAt(IndexPath indexPath) {
		Dictionary logInfo = logForSectionRow(indexPath);
		activeDictionary = logInfo;
		if (logInfo != null) {
			String logName = DeviceRegistry.toLogName(logInfo.get("logDate"));
			SectionedListController detail = new TrackDetailController();
			detail.args.putString("logName", logName);
			String subTitle = DeviceRegistry.formatTitle(activeDictionary);
			pa.showFragmentWithTitle(detail, subTitle);
		}
	}

	@Override
	public void tappedAt(IndexPath indexPath) {
		Dictionary regInfo = dictionaryForSection(indexPath.section);
		String sectionIdentifier = regInfo.getString(kTrackSectionIdentifier);
		Dictionary rowInfo;
		DictionaryList rows;
		String cellIdentifier;
		if (sectionIdentifier.equals(kTrackSectionGeneral)) {
			rows = regInfo.getList(kTrackSectionRows);
			rowInfo = (Dictionary)rows.get(indexPath.row);
			cellIdentifier = rowInfo.getString(kCellIdentifier);
			switch (cellIdentifier) {
			case "leaderboard":
				pa.showFragmentWithTitle(new LeaderboardController(), "Leaderboard");
				break;
			case "tips":
				pa.addFragment(controllerForTips(), "trackingTips");
				break;
		}}
		else if (sectionIdentifier.equals(kTrackSectionMilestones) || sectionIdentifier.equals(kTrackSectionCampaigns)) showPopupForAchievement(indexPath);
		else if (sectionIdentifier.equals(kTrackSectionLogs)) {
			if (indexPath.row == 0) pa.showDialogFragment(new OptionDialogFragment(DeviceRegistry.seasonPrefs, getString(R.string.logOptions)), "dialog");
		}
	}

	@Override
	public void tappedButtonAt(IndexPath indexPath, String value) {
		Dictionary logInfo = logForSectionRow(indexPath);
		int firstUsed = 3;
		activeDictionary = logInfo;
		if (kButton3d.equals(value)) {
			String logName = DeviceRegistry.toLogName(logInfo.get("logDate"));
			// unpack the bundled glTF map assets once
			if (!TrackMap3DFragment.mapReady) {
				// The first glTF map in the settings names the asset folder to copy.
				String baseName = ((Dictionary)((DictionaryList)MainApplication.storage.settings.get("glTFMaps")).get(0)).getString("baseName");
				TrackMap3DFragment.mapDirectory = new File(MainApplication.storageDir.getPath(), "glTF");
				AppUtils.prepareDirectory("glTF");
				// Copies only when, after prepareDirectory, the folder is absent and mkdir creates
				// it; a folder that already exists is used as it is.
				if (!TrackMap3DFragment.mapDirectory.exists() && TrackMap3DFragment.mapDirectory.mkdir()) {
					String assetPath = "gltf/" + baseName;
					File directory = TrackMap3DFragment.mapDirectory;
					AssetManager assets = MainApplication.appContext.getAssets();
					try {
						for (String fileName : assets.list(assetPath)) {
							// Joins the folder and file name with one slash whether or not the
							// folder path already ends in one; try-with-resources closes both
							// streams even if the copy fails.
							try (InputStream in = assets.open(assetPath + (assetPath.endsWith("/") ? "" : "/") + fileName);
							OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(directory, fileName)))) {
							byte[] buffer = new byte[1024];
							// Copies in 1 KB chunks until read returns -1 at the end of the asset.
							while (true) {
								int read = in.read(buffer);
								if (read == -1) break;
								out.write(buffer, 0, read);
							}
							out.flush();
							out.close();
							in.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A partial copy is removed, so the next 3D tap copies the assets again.
						AppUtils.prepareDirectory("glTF");
					}
				}
				// Readiness depends only on whether the folder exists.
				TrackMap3DFragment.mapReady = TrackMap3DFragment.mapDirectory.exists();
			}
			Fragment controller = new TrackMap3DFragment();
			controller.setArguments(new Bundle());
			controller.getArguments().putBoolean("rotatable", true);
			controller.getArguments().putString("logName", logName); 
			pa.showFragmentWithTitle(controller, DeviceRegistry.formatTitle(activeDictionary));
			return;
		}
		if (kButton2d.equals(value)) {
			// The 2D map takes the row's log directly, with firstUsed passed as 3.
			Fragment controller = MapScrollViewController.newInstance(activeDictionary, firstUsed);
			pa.showFragmentWithTitle(controller, DeviceRegistry.formatTitle(activeDictionary));
			return;
		}
		if (kButtonToday.equals(value)) {
			// The today button ignores the row and looks up today's log instead.
			DeviceRegistry reg = DeviceRegistry.getInstance();
			logInfo = reg.getTodayLog(); // this may return null
			activeDictionary = logInfo;
			if (logInfo != null) {
				String logName = DeviceRegistry.toLogName(logInfo.get("logDate"));
				SectionedListController detail = new TrackDetailController();
				detail.args.putString("logName", logName); 
				pa.showFragmentWithTitle(detail, DeviceRegistry.formatTitle(activeDictionary));
			}
			else {
		        String title;
		        // The warning text depends on whether bit value 4 is set in the app mode; both
		        // cases share the title.
		        if ((AppContext.getInstance().mode & 4) != 0) {
		            title = "No Details Are Available";
		            String message = "No runs have been completed today.";
		            MainApplication.showWarning(title, message);
		        }
		        else {
		            title = "No Details Are Available";
		            String message = "You must turn tracking on to record your runs.";
		            MainApplication.showWarning(title, message);
		        }
			}
		}
	}

	@Override
	public void tappedHeaderAt(int section) {
		// Only the leaderboard section's header reacts to taps.
		Dictionary regInfo = dictionaryForSection(section);
		String sectionIdentifier = regInfo.getString(kTrackSectionIdentifier);
		if (sectionIdentifier.equals(kTrackSectionLeaderboard)) pa.showFragmentWithTitle(new LeaderboardController(), "Leaderboard");
	}

	@Override
	public String titleForHeaderInSection(int section)	{
		// Returns the header's title, or null when the section has no header dictionary.
		String result = null;
		Dictionary regInfo = dictionaryForSection(section);
		if (regInfo.map.containsKey(kTrackSectionHeader)) {
			Dictionary header = regInfo.getDictionary(kTrackSectionHeader);
			result = header.getString(kTrackSectionTitle);
		}
		return result;
	}
	
	@Override
	public int viewTypeAt(IndexPath indexPath)	{
		// Starts at 99, which unlisted sections keep and holderForType turns into a ListRowHolder.
		// General rows default to TC_INFO unless the cell identifier is one of four special ones,
		// so a tips row is an info row. Logs rows are detail rows except row 0 outside modern
		// mode, which is the season summary.
		Dictionary regInfo = dictionaryForSection(indexPath.section);
		String sectionIdentifier = regInfo.getString(kTrackSectionIdentifier);
		int viewType = 99;
		if (sectionIdentifier.equals(kTrackSectionGeneral)) {
			DictionaryList rows = regInfo.getList(kTrackSectionRows);
			Dictionary rowInfo = (Dictionary)rows.get(indexPath.row);
			String cellIdentifier = rowInfo.getString(kCellIdentifier);
			viewType = TC_INFO;
			if (cellIdentifier.equals(kTrackRowToday)) viewType = TC_TODAY;
			else if (cellIdentifier.equals(kTrackRowSummary)) viewType = TC_SUMMARY;
			else if (cellIdentifier.equals(kTrackRowDecoration)) viewType = TC_IMAGE;
			else if (cellIdentifier.equals(kTrackRowTrack)) viewType = TC_SWITCH;
		}
		else if (sectionIdentifier.equals(kTrackSectionLeaderboard)) viewType = TC_FILLER;
		else if (sectionIdentifier.equals(kTrackSectionLogs)) {
			if (modernMode || indexPath.row != 0) viewType = TC_TRACKDETAIL;			
			else viewType = TC_TRACK_SEASON;
		}
		else if (sectionIdentifier.equals(kTrackSectionCampaigns)) {
			// Campaign entries with a subgroup key become subheadings; every milestones row is an
			// achievement row.
			Dictionary dict = (Dictionary)LeaderManager.getInstance().leaderCache.get(indexPath.row);
			if (dict.map.containsKey("subgroup")) viewType = TC_SUBHEAD;
			else viewType = TC_ACHIEVEMENT;
		}
		else if (sectionIdentifier.equals(kTrackSectionMilestones)) viewType = TC_ACHIEVEMENT;
		return viewType;}}
