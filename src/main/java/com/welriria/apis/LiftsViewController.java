/*
 * Lists lifts grouped in sections from the LiftsConfig singleton. Each section Dictionary supplies
 * a "groupName" header and a "lifts" list, whose rows DetailRowHolder mode 2 binds. The page title
 * starts from the "pageTitle" argument, may be dated by LiftsConfig.lastUpdated, and is rebuilt on
 * every resume. LiftsConfig.updatedAction broadcasts go to an ActionReceiver. The refresh menu
 * item may show a spinner that onPause clears. A tapped lift opens its "url" in a web view or,
 * without one, a LiftDetailDialog.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import app.core2.AppUtils;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import plist.Dictionary;
import plist.DictionaryList;

import java.util.Date;

public class LiftsViewController extends SectionedListController
{
	private final BroadcastReceiver receiver;
	private String baseTitle;

	/**
	 * Labels by position 0 to 5; for example, index 3 is "Bottom & Top".
	 */
	private static final String[] l_serviceskeys = new String[]
			{
					"No",
					"Bottom",
					"Top",
					"Bottom & Top",
					"Middle",
					"Bottom & Middle"
			};

	private static final String[] l_patrol = new String[]
			{
					"No",
					"Yes"
			};

	/**
	 * @return the patrol labels
	 */
	public static String[] getPatrolOptions() {
		return l_patrol;
	}

	/**
	 * @return the lift service labels
	 */
	public static String[] getServicesOptions() {
		return l_serviceskeys;
	}

	public static LiftsViewController newInstance(Dictionary params)
	{
		return new LiftsViewController();
	}

	public LiftsViewController()
	{
		super();
		receiver = new ActionReceiver(this, 13);
	}

	public void buildTitle()
	{
		// A non-null titleOverride wins. Otherwise baseTitle is used, with the last update date
		// added when LiftsConfig has one.
		String title = LiftsConfig.titleOverride;
		if(title == null) {
			Date date = LiftsConfig.getInstance().lastUpdated;
			if(date != null)
				title = AppUtils.titleWithDate(baseTitle, date);
			else
				title = baseTitle;
		}
		// The title is stored in args before it is read back from the arguments of the fragment in
		// view_controller_fragment.
		args.putString("pageTitle", title);

		Fragment fragment = pa.fragmentManager.findFragmentById(R.id.view_controller_fragment);
		pa.appBar.setTitle(fragment.getArguments().getString("pageTitle"));
	}

	public Dictionary dictionaryForSectionRow(IndexPath ip)
	{
		Dictionary section = (Dictionary) LiftsConfig.getInstance().sections.get(ip.section);
		return (Dictionary)((DictionaryList) section.get("lifts")).get(ip.row);
	}

	@Override
	public BaseRowHolder holderForType(int viewType) {
		return new DetailRowHolder(this, 2);
	}

	@Override
	public int numberOfRowsInSection(int section)
	{
		// Section and row counts read LiftsConfig each time, so they follow the latest refresh.
		Dictionary sectionDict = (Dictionary) LiftsConfig.getInstance().sections.get(section);
		return ((DictionaryList) sectionDict.get("lifts")).items.size();
	}

	@Override
	public int numberOfSections()
	{
		return LiftsConfig.getInstance().sections.items.size();
	}

	public static final String LOG_TAG = "LiftsView";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lFilter = new IntentFilter(LiftsConfig.updatedAction);
		lReceiver = receiver;
		// baseTitle is captured before buildTitle overwrites "pageTitle" in args, so later
		// rebuilds start from the undated title.
		baseTitle = args.getString("pageTitle");

		Dictionary config = LiftsConfig.getInstance().config;
		configureFromDictionary(config);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.lifts, menu);
		pa.tintMenuIcons(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.lift_refresh)
		{
			// The spinner shows only when refresh(true) returns true; every menu item is reported
			// as handled.
			if (LiftsConfig.getInstance().refresh(true))
				MainApplication.showSpinner("");
		}
		return true;
	}

	public void onPause()
	{
		// Clears any spinner that a refresh started before this screen goes away.
		MainApplication.showSpinner(null);
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		buildTitle();
	}

	@Override
	public void onStart() {
		super.onStart();
		MainApplication.logScreenView("Report", "Lifts");
	}

	@Override
	public void tappedAt(IndexPath ip)
	{
		Dictionary lift = dictionaryForSectionRow(ip);
		// The url value is passed to the web view as its address, with an empty title.
		if(lift.map.containsKey("url"))
		{
			String title = lift.getString("url");
			WebViewController webView = WebViewController.newInstance(title, "");
			pa.replaceFragment(webView);
			return;
		}
		new LiftDetailDialog(pa, lift);
	}

	@Override
	public String titleForHeaderInSection(int section)
	{
		Dictionary sectionDict = (Dictionary) LiftsConfig.getInstance().sections.get(section);
		return sectionDict.getString("groupName");
	}
}
