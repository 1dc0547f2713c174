/*
 * Shows a sectioned conditions report whose sections come from a "cells" list, loaded from the
 * plist named in the "propertyList" argument or taken from the session settings. Each section
 * dictionary carries a "reportType" number that serves as the view type: it picks the row holder,
 * the row count, the header date and the tap behaviour. Row counts and content are read live from
 * the session's conditions and forecasts, and the registered filter lets data, forecast and
 * settings updates reach the receiver. onCreate must run before the list queries, since it sets
 * the sections.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import app.core2.AppSession;
import app.core2.AppUtils;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import plist.ConfigNumber;
import plist.Dictionary;
import plist.DictionaryList;

public class ConditionsViewController extends SectionedListController {

	/**
	 * These numbers are matched against each section's "reportType"; viewTypeAt returns that
	 * number unchanged as the view type for every row in the section.
	 */
	static final int S_SNOW = 0; // snow sections
	static final int S_CURRENTCONDITIONS = 1; // current sections
	static final int S_REPORT = 2; // report section
	static final int S_LIFTS = 3; // lift sections
	static final int S_FORECAST = 4; // forecast sections
	static final int S_ACTIVITIES = 5; // activities sections
	static final int S_VIDEO = 6;
	static final int S_WHEELCHAINS = 7;
	static final int S_WEBLIST = 8; // web page sections
	static final int S_IMAGE = 9; // image section
	static final int S_BULLETIN = 10; // bulletin section
	static final int S_CURRENTCONDITIONS3 = 11; // current conditions sections
	static final int S_CURRENTCONDITIONSTEXT = 12; // current conditions text sections

	public static ConditionsViewController newInstance(Dictionary child) {
		ConditionsViewController controller = new ConditionsViewController();
		controller.args.putString("propertyList", child.getString("propertyList"));
		return controller;
	}

	private DictionaryList sections;

    /**
     * Handed to the base class through lReceiver in onCreate, together with the filter built
     * there.
     */
    final private BroadcastReceiver receiver = new ActionReceiver(this, 4);

    public static DictionaryList getSections(ConditionsViewController owner) {
		return owner.sections;
    }

	/**
	 * Returns the index of the first forecast section, or -1 when the page has none.
	 */
	public static int forecastSectionIndex(ConditionsViewController owner) {
        return owner.sectionForViewType(S_FORECAST);
    }

	/**
	 * Linear scan in section order; the first match wins, so a repeated reportType always resolves
	 * to its earliest section.
	 */
	private int sectionForViewType(int viewType) {
		int i = 0;
		for (Object child : sections.items) {
			if (viewType == ((ConfigNumber) ((Dictionary) child).get("reportType")).intValue()) {
				return i;
			}
			i++;
		}
		return -1;
	}

	@Override
	public BaseRowHolder holderForType(int viewType) {
		// Types with no case here (activities, wheel chains, image and the third
		// current-conditions layout) get null.
		switch (viewType) {
			case S_SNOW:
				return new ConditionsRowHolder(this, 1);

			case S_CURRENTCONDITIONS:
				return new ConditionsRowHolder(this, 0);

			case S_REPORT:
				return new WebRowHolder(this, 0);

			case S_LIFTS:
				// Lift and forecast rows are built from their layouts and disabled, so they show
				// data only and do not react to taps.
				View liftsView = vInflater.inflate(R.layout.lifts_open_row, recyclerView, false);
				TextRowHolder liftsRow = new TextRowHolder(this, liftsView);
				liftsRow.label = liftsView.findViewById(R.id.openLabel);
				liftsRow.adapterOrStatusView = (TextView) liftsView.findViewById(R.id.openValue);
				liftsView.setEnabled(false);
				return liftsRow;

			case S_FORECAST:
				View forecastView = vInflater.inflate(R.layout.forecast_row, recyclerView, false);
				StatsViewHolder forecastRow = new StatsViewHolder(this, forecastView);
				forecastRow.iconViews = (ImageView) forecastView.findViewById(R.id.forecastIcon);
				forecastRow.titleText = forecastView.findViewById(R.id.dayName);
				forecastRow.labelViews = (TextView) forecastView.findViewById(R.id.summary);
				forecastRow.hideViews = (TextView) forecastView.findViewById(R.id.minLabel);
				forecastRow.primaryValues = (TextView) forecastView.findViewById(R.id.minValue);
				forecastRow.secondaryValues = (TextView) forecastView.findViewById(R.id.maxLabel);
				forecastRow.controllerOrMaxView = (TextView) forecastView.findViewById(R.id.maxValue);
				forecastView.setEnabled(false);
				return forecastRow;

			case S_VIDEO:
			case S_WEBLIST:
				return new SubtitleRowHolder(this, 2);

			case S_BULLETIN:
				return new HtmlRowHolder(this, 0);

			case S_CURRENTCONDITIONSTEXT:
				View textSetView = vInflater.inflate(R.layout.text_set_row, recyclerView, false);
				ConditionsTextHolder textSetRow = new ConditionsTextHolder(this, textSetView);

				// The text-set row holds four fixed slots, each a container with a name and a
				// value view, matching the four sets in the layout.
				textSetRow.firstView = new TextView[4];
				textSetRow.secondView = new TextView[4];
				textSetRow.source = new RelativeLayout[4];
				textSetRow.titleView = textSetView.findViewById(R.id.title);

				((RelativeLayout[]) textSetRow.source)[0] = textSetView.findViewById(R.id.textSet1);
				((TextView[]) textSetRow.firstView)[0] = textSetView.findViewById(R.id.textName1);
				((TextView[]) textSetRow.secondView)[0] = textSetView.findViewById(R.id.textValue1);

				((RelativeLayout[]) textSetRow.source)[1] = textSetView.findViewById(R.id.textSet2);
				((TextView[]) textSetRow.firstView)[1] = textSetView.findViewById(R.id.textName2);
				((TextView[]) textSetRow.secondView)[1] = textSetView.findViewById(R.id.textValue2);

				((RelativeLayout[]) textSetRow.source)[2] = textSetView.findViewById(R.id.textSet3);
				((TextView[]) textSetRow.firstView)[2] = textSetView.findViewById(R.id.textName3);
				((TextView[]) textSetRow.secondView)[2] = textSetView.findViewById(R.id.textValue3);

				((RelativeLayout[]) textSetRow.source)[3] = textSetView.findViewById(R.id.textSet4);
				((TextView[]) textSetRow.firstView)[3] = textSetView.findViewById(R.id.textName4);
				((TextView[]) textSetRow.secondView)[3] = textSetView.findViewById(R.id.textValue4);

				textSetView.setEnabled(false);
				return textSetRow;
		}
		return null;
	}

	@Override
	public int numberOfRowsInSection(int section) {
		// Most counts come from the session's conditions; a section whose type has no branch below
		// uses its own "rows" value.
		Dictionary root = AppSession.getInstance().conditions;
		Dictionary sectionDict = (Dictionary) this.sections.get(section);
		DictionaryList areaList = root.getList("areas");
		int count = 0;
		int viewType = sectionDict.getInt("reportType");

		// Snow rows match the area with the most snow entries; areas with 3 and 5 entries give 5
		// rows.
		if (viewType == S_SNOW) {
			for (Object child : areaList.items) {
				Dictionary area = (Dictionary) child;
				if (area.getList("snow").items.size() > count) {
					count = area.getList("snow").items.size();
				}

			}
			return count;

		} else if (viewType == S_CURRENTCONDITIONS) {
			// Counts only areas whose temperature dictionary names a "sourceKey"; areas without
			// temperature add nothing.
			for (Object child : areaList.items) {
				Dictionary area = (Dictionary)child;
				if (area.map.containsKey("temperature")) {
					if (area.getDictionary("temperature").getString("sourceKey") != null) {
						count++;
					}
				}
			}
			return count;
		}

		if (viewType == S_CURRENTCONDITIONSTEXT) {
			return root.getList("textSets").items.size();
		}

		if (viewType == S_REPORT) {
			return 1;
		}

		if (viewType == S_BULLETIN) {
			// One row when a bulletin exists, none otherwise.
			return (AppSession.getInstance().getBulletin() != null) ? 1 : 0;
		}

		if (viewType == S_FORECAST) {
			return AppSession.getInstance().forecasts.items.size();
		}

		// Video and web-list sections list the "webItems" of the conditions entry named by the
		// section's "displayKey"; a missing entry or list gives 0 rows.
		if (viewType == S_VIDEO || viewType == S_WEBLIST) {
			AppSession session = AppSession.getInstance();
			String select = sectionDict.getString("displayKey");
			DictionaryList webItems = null;
			Dictionary webData = session.conditions.getDictionary(select);
			if (webData != null) {
				webItems = webData.getList("webItems");
			}
			if (webItems != null) {
				return webItems.items.size();
			}
			return 0;
		}

		return sectionDict.getInt("rows");
	}

	@Override
	public int numberOfSections() {
		return this.sections.items.size();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Data, forecast and settings updates all trigger a refresh through the receiver.
		this.lFilter = new IntentFilter(AppSession.dataUpdatedAction);
		this.lFilter.addAction(AppSession.FORECAST_UPDATED_ACTION);
		this.lFilter.addAction(SettingsFragment.settingsChangedAction);
		this.lReceiver = this.receiver;
		String key = this.args.getString("propertyList");

		// A named property list supplies its own "cells"; otherwise the sections come from the
		// session settings, which also configure the controller in both cases.
		if (key != null) {
			Dictionary value = (Dictionary) AppUtils.loadPlist(null, key);
			this.sections = (DictionaryList) value.get("cells");
		} else {
			this.sections = (DictionaryList) AppSession.getInstance().settings.get("cells");
		}
		
		configureFromDictionary(AppSession.getInstance().settings);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menu.clear();
        menuInflater.inflate(R.menu.refresh, menu);
		this.pa.tintMenuIcons(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The spinner appears only when the session accepts the refresh; the item is reported as
		// handled either way.
		if (menuItem.getItemId() == R.id.refresh && AppSession.getInstance().canRefresh(true)) {
			MainApplication.showSpinner("");
		}
		return true;
	}

	@Override
	public void onPause() {
		// Passing null hides any spinner left from a refresh when the page is left.
		MainApplication.showSpinner(null);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		MainApplication.logScreenView("Report", "Conditions");
	}

	@Override
	public void tappedAt(IndexPath indexPath) {
        Dictionary sectionDict = (Dictionary) this.sections.get(indexPath.section);
        int viewType = viewTypeAt(indexPath);

        // Only video and web-list rows react to taps, opening the row's web item with its url and
        // display name as title.
        if (viewType == S_VIDEO || viewType == S_WEBLIST) {
            AppSession session = AppSession.getInstance();
            String select = sectionDict.getString("displayKey");
            DictionaryList webItems = null;
            Dictionary webData = session.conditions.getDictionary(select);
            if (webData != null) {
                webItems = webData.getList("webItems");
            }
            Dictionary dictionary = (Dictionary) webItems.get(indexPath.row);
            this.pa.replaceFragment(WebViewController.newInstance(dictionary.getString("url"), dictionary.getString("displayName")));
        }
	}

	@Override
	public String titleForHeaderInSection(int section) {
        Dictionary elem = (Dictionary) this.sections.get(section);
		String title = elem.getString("section");
		if (title == null) {
			return null;
		}

        Date date = null;
        int viewType = elem.getInt("reportType");
        if (viewType == S_SNOW) {
            date = AppSession.getInstance().getDate("snowTime");
        } else if (viewType == S_CURRENTCONDITIONS) {
            date = AppSession.getInstance().getDate("conditionsTime");
        } else if (viewType == S_LIFTS) {
            date = LiftsConfig.getInstance().lastUpdated;
        } else if (viewType == S_CURRENTCONDITIONS3) {
            date = AppSession.getInstance().getDate("conditionsTime");
        } else if (viewType == S_FORECAST) {
            date = AppSession.getInstance().getDate("forecastTime");
        } else if (viewType == S_BULLETIN) {
            if (AppSession.getInstance().getBulletin() == null) {
                return null;
            }
        } else if (elem.map.containsKey("dateType")) {
            date = AppSession.getInstance().getDate(elem.getString("dateType"));
        }

		if (date != null) {
			return AppUtils.titleWithDate(title, date);
		}
        return title;
	}

	@Override
	public int viewTypeAt(IndexPath indexPath) {
		Dictionary sectionDict = (Dictionary) this.sections.get(indexPath.section);
		// Reads "reportType" as a ConfigNumber; the section index in the path selects the
		// dictionary, the row is not used.
		return ((ConfigNumber) sectionDict.get("reportType")).intValue();
	}

}
