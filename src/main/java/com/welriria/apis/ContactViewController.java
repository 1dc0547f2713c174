/*
 * Shows a contact directory, grouped in sections, that is configured by a master dictionary from
 * ContactActions found by the "propertyList" argument. onCreate reads from that dictionary the
 * cell type, the collapsible setting, the keys shown in details and the contact groups, optionally
 * narrowed by a "sectionIndex" argument to one group. Each section's "list" holds one dictionary
 * per row, and taps, accessory taps and buttons all resolve the row through
 * dictionaryForSectionRow before handing it to ContactActions or to a ContactDetailController.
 * Group and contact change actions reach the receiver, and dataUpdated reloads the groups.
 */
package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.ArrayList;

import app.core2.ContactActions;
import app.core2.MainApplication;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;

public class ContactViewController extends SectionedListController {

	private Dictionary masterDictionary;
	/**
	 * Keys shown on the detail page, taken from the master "keys" list.
	 */
	private ArrayList<String> masterKeys;
	/**
	 * Set to just "imageUrl" for every cell type but "contactSimple", and left null for that one.
	 */
	private ArrayList<String> requiredKeys;
	private String cellType;
	/**
	 * When true, a tap opens the details instead of dialling or texting.
	 */
	private boolean suppressPhoneAlert;
	private DictionaryList sections;
	private boolean hideEmergencyButton;
	
    final private BroadcastReceiver receiver = new ActionReceiver(this, 6);

    private Dictionary dictionaryForSectionRow(IndexPath indexPath) {
        // The section's "list" holds the contacts; the row indexes into it.
        return (Dictionary)((DictionaryList)((Dictionary)this.sections.get(indexPath.section)).get("list")).get(indexPath.row);
    }

    public static ContactViewController newInstance(Dictionary child) {
		ContactViewController controller = new ContactViewController();
		controller.args.putString("propertyList", child.getString("propertyList"));
		return controller;
	}

    public static Dictionary getMasterDictionary(ContactViewController owner) {
        return owner.masterDictionary;
    }

    public static ArrayList<String> getMasterKeys(ContactViewController owner) {
        return owner.masterKeys;
    }

    public static ArrayList<String> getRequiredKeys(ContactViewController owner) {
        return owner.requiredKeys;
    }

    public static boolean isSuppressPhoneAlert(ContactViewController owner) {
        return owner.suppressPhoneAlert;
    }

	// the contact groups now shown
	public static DictionaryList getSelectedTags(ContactViewController owner) {
		return owner.sections;
	}

	public static Dictionary getDictionaryForSectionRow(ContactViewController owner, IndexPath indexPath) {
		return owner.dictionaryForSectionRow(indexPath);
	}

	@Override
	public BaseRowHolder headerForType(int viewType) {
		return new SectionHeaderHolder(this);
	}

	@Override
	public int headerTypeForSection(int section) {
		// Collapsible tables use header holders the user can act on; others use the automatic
		// header.
		return collapsible ? USERBASEHEADER : AUTOMATICHEADER;
	}

	@Override
	public BaseRowHolder holderForType(int viewType) {
        // One holder kind for every row, chosen by cellType. A missing or unknown cellType falls
        // back to SubtitleRowHolder.
        if("contactImage".equals(cellType)) {
            return new ImageCellHolder(this, 2);
        }

        if("contactHybrid".equals(cellType)) {
            return new ContactViewHolder(this);
        }

        if("contactRich".equals(cellType)) {
            return new TrailViewHolder(this);
        }

        if("contactSimple".equals(cellType)) {
            return new PushDetailViewHolder(this);
        }

        return new SubtitleRowHolder(this, 1);
	}

	@Override
	public int numberOfRowsInSection(int section) {
		// A closed section in a collapsible table shows no rows.
		if(this.collapsible && !this.collapsibleSections[section]) {
			return 0;
		}
		return ((DictionaryList)((Dictionary)this.sections.get(section)).get("list")).items.size();
	}

	@Override
	public int numberOfSections() {
		return this.sections.items.size();
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		String key = this.args.getString("propertyList");
		this.masterDictionary = ContactActions.getInstance().findDictionary(key);

		// Any non-null "propertyList" argument hides the emergency button, whatever the dictionary
		// says.
		if (key != null || this.masterDictionary.getString("hideEmergencyButton") != null) {
			this.hideEmergencyButton = true;
		}

		this.cellType = this.masterDictionary.getString("cellType");
		this.collapsible = this.masterDictionary.getBoolean("collapsibleTable");
		this.lFilter = new IntentFilter(ContactActions.GROUPS_CHANGED_ACTION);
		// Every cell type except "contactSimple" also listens for changes to single contacts.
		if (!"contactSimple".equals(this.cellType)) {
			this.lFilter.addAction(ContactActions.CONTACT_CHANGED_ACTION);

			this.requiredKeys = new ArrayList<String>(1);
			this.requiredKeys.add("imageUrl");

			// Image cells drop the separator unless the dictionary asks for "contactSeparator".
			if ("contactImage".equals(this.cellType) && !this.masterDictionary.getBoolean("contactSeparator")) {
				this.showSeparator = false;
			}
		}

		this.lReceiver = receiver;
		// Debug builds and image cells open details on tap rather than calling.
		this.suppressPhoneAlert = MainApplication.isDebugMode || "contactImage".equals(this.cellType);
		this.masterKeys = new ArrayList<String>(9);

		for (Object child : ((DictionaryList) this.masterDictionary.get("keys")).items) {

			String k = ((ConfigValue) child).toString();
			// Image cells already show the picture, so the image keys are left out of the detail
			// keys.
			if ("contactImage".equals(this.cellType) && (k.equals("imageUrl") || k.equals("image"))) {
				continue;
			}
			this.masterKeys.add(k);
		}

		DictionaryList groups = (DictionaryList) this.masterDictionary.get("contactGroups");
        int index = this.args.getInt("sectionIndex", -1);

        // A "sectionIndex" argument limits the page to that one group, wrapped in a one-item list.
        if (index >= 0) {
            this.sections = new DictionaryList(1);
            this.sections.add(groups.get(this.args.getInt("sectionIndex")));
        } else {
            this.sections = groups;
        }
	}

	// A changed feed replaced the page's contact groups: the whole list shows them.
	@Override
	public void dataUpdated() {
		if (this.args.getInt("sectionIndex", -1) < 0) this.sections = this.masterDictionary.getList("contactGroups");
		super.dataUpdated();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menu.clear();
		if (!this.hideEmergencyButton && ContactActions.getInstance().emergencyContact() != null) {
            menuInflater.inflate(R.menu.search_and_emergency_item, menu);
            this.pa.tintMenuIcons(menu, R.id.emergency_item);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.emergency_item) {
			this.pa.showEmergencyAlert();
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		DictionaryList tags = this.masterDictionary.getList("tags");
		String msg = "All";
		// Logged as "Contacts: All" when there is exactly one tag; otherwise the page title is
		// used.
		if (tags.items.size() != 1) {
			msg = this.args.getString("pageTitle");
		}
		String event = "Contacts: " + msg;
		MainApplication.logScreenView("Contact", event);
	}

	@Override
	public void tappedAccessoryAt(IndexPath indexPath) {
		// The detail page takes a list, so the single contact is wrapped in one.
		DictionaryList container = new DictionaryList(1);
        container.add(dictionaryForSectionRow(indexPath));
        this.pa.showFragmentWithTitle(new ContactDetailController(container, this.masterKeys), "Details");

	}

	@Override
	public void tappedAt(IndexPath indexPath) {
		Dictionary dictionary = dictionaryForSectionRow(indexPath);
		String action = this.masterDictionary.getString("itemActionForTap");
		// Checked in order: a "url" tap action with a row url, then the detail page, then the
		// phone number, then sms; a row matching none does nothing.
		if (action != null && action.equals("url") && dictionary.getString("url") != null) {
			ContactActions.getInstance().performAction(action, dictionary, this.pa);
		} else if (this.suppressPhoneAlert) {
			DictionaryList container = new DictionaryList(1);
	        container.add(dictionary);
	        this.pa.showFragmentWithTitle(new ContactDetailController(container, this.masterKeys), "Details");
		} else if (dictionary.getString("number") != null){
			ContactActions.getInstance().performAction("number", dictionary, this.pa);
		} else if (dictionary.getString("sms") != null){
			ContactActions.getInstance().performAction("sms", dictionary, this.pa);
		}
	}

	@Override
	public void tappedButtonAt(IndexPath indexPath, String action) {
		// The "100" action also opens the details; the action is still passed to performAction
		// afterwards.
		if (action.equals("100")) {
			tappedAccessoryAt(indexPath);
		}
		ContactActions.getInstance().performAction(action, dictionaryForSectionRow(indexPath), this.pa);
	}

	@Override
	public String titleForHeaderInSection(int section) {
		return ((Dictionary) this.sections.get(section)).getString("section");
	}

}
