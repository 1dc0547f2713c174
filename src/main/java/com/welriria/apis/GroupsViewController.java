/*
 * Two-section list for managing the user's groups, in sharing or leaderboard flavour according to
 * sharingMode. Section 0 holds fixed action rows, whose positions onCreate assigns by
 * post-incrementing groupRowCount. Section 1 lists LeaderManager's groupMemberships and is the
 * only swipe-editable section. Leader and account broadcasts go to an ActionReceiver, a pull to
 * refresh calls fetchMemberships, and tapping a group opens GroupMembersController. sharingMode
 * must be set before onCreate, because the row layout is derived from it there.
 */
package com.welriria.apis;

import androidx.appcompat.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import app.core.TaskDispatcher;
import app.core2.AccountManager;
import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import listeners.ChoiceListener;
import plist.Dictionary;

import java.util.Date;

public class GroupsViewController extends SectionedListController
{
	public EditText nameInput;
	public final ActionReceiver receiver;
	/**
	 * Registered in onCreate to receive fragment results posted under "ChoiceListController".
	 */
	public final ChoiceListener choiceListener = new ChoiceListener(24);
	/**
	 * Row indices within section 0; myGroupRow is -1 in cloud mode, so no row ever matches it.
	 */
	public int myGroupRow;
	public int leaderboardRow;
	public int groupRowCount;
	public boolean sharingMode;

	public GroupsViewController()
	{
		super();
		receiver = new ActionReceiver(this, 11);
	}

	public boolean canEditItemAt(IndexPath ip)
	{
		return ip.section == 1;
	}

	public @Override BaseRowHolder holderForType(int viewType) {
		// viewTypeAt returns the section, so type 0 is an action row and type 1 a group row.
		if(viewType == 0)
			return new RowViewHolder(this, 1);
		return new GroupOrRunRowHolder(this);
	}

	public int numberOfRowsInSection(int section)
	{
		if(section == 0)
			return groupRowCount;
		// Memberships that have not been fetched yet (null) give an empty section.
		if(LeaderManager.getInstance().groupMemberships != null)
			return LeaderManager.getInstance().groupMemberships.items.size();
		return 0;
	}

	public int numberOfSections()
	{
		return 2;
	}

	public @Override void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The filter and receiver are handed to the base class through lFilter and lReceiver.
		lFilter = new IntentFilter(LeaderManager.LEADER_GROUPS_UPDATED);
		lFilter.addAction(LeaderManager.LEADER_GROUP_MEMBERS_UPDATED);
		lFilter.addAction(LeaderManager.GROUP_MEMBER_STATUS_CHANGED);
		lFilter.addAction(AccountManager.ACTION_CHANGED);
		lFilter.addAction(LeaderManager.LEADER_USER_INFO_UPDATED);
		lFilter.addAction(LeaderManager.LEAD_USER_UPDATED);
		lFilter.addAction(LeaderManager.LEADER_ERROR);

		lReceiver = receiver;
		isGrouped = true;
		footersEnabled(true);
		refreshEnabled(true);

		AppUtils.parseColor("#3bb440");
		AppUtils.parseColor("#e54027");

		this.getParentFragmentManager().setFragmentResultListener("ChoiceListController", this, choiceListener);

		// Outside cloud mode with sharingMode false, myGroupRow is 0, leaderboardRow is 1 and
		// groupRowCount is 2. In cloud mode with sharing on, section 0 has no rows.
		if(MainApplication.isCloudMode)
		{
			myGroupRow = -1;
		}
		else {
			myGroupRow = groupRowCount++;
		}

		if (sharingMode == false)
			leaderboardRow = groupRowCount++;
	}

	public @Override void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		menu.clear();
		inflater.inflate(R.menu.groups_view, menu);
		pa.tintMenuIcons(menu);
	}

	public @Override void onDestroy()
	{
		super.onDestroy();
		NotificationChannel channel = TaskDispatcher.getNotificationManager().getNotificationChannel(".tracking");
		if(sharingMode)
		{
			// The warning appears only in sharing mode with at least one group, when notifications
			// are off or the tracking channel is muted, and the stored reminder date has passed.
			if(LeaderManager.getInstance().groupMemberships != null && LeaderManager.getInstance().groupMemberships.items.size() > 0)
			{
				if(!TaskDispatcher.getNotificationManager().areNotificationsEnabled() ||
						channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
				{
					Date date = AppPrefs.getDate("showSharingNotifications");
					// No stored date means the alert is shown; a future date suppresses it.
					if(date == null || date.before(new Date()))
					{
						// warn the user
						AlertDialog.Builder alert = new AlertDialog.Builder(this.pa, R.style.app_dialog);
						alert.setIcon(R.drawable.ic_r_alert);
						alert.setTitle("Sharing Notifications");
						alert.setMessage("To be alerted when the first share starts for a group, allow the app to show notifications (recommended).");
						alert.setIcon(R.string.app_name);
						alert.setPositiveButton("Configure…", new GroupsDialogClickListener(this, 0));
						alert.setNegativeButton("Not Now", new AlertClickListener(2));
						AlertDialog dialog = alert.create();
						this.pa.showAlert(dialog, "ShareNoteAlert", false, true);
						// After the alert is shown at time T, it stays suppressed until T plus 2 ×
						// oneDayMillis.
						date = new Date(System.currentTimeMillis() + 2L*MainApplication.oneDayMillis); // remind again in 2 days
						AppPrefs.putDate("showSharingNotifications", date);
					}
				}
			}
		}
	}

	public @Override boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if(id == R.id.groups_add)
		{
			// Creating a group needs a signed-in user id; without one a warning is shown and the
			// item still counts as handled.
			if (LeaderManager.getInstance().currentUserId == null)
			{
				MainApplication.showWarning("Cannot Create Group", "You must be signed-in to create a group.");
				return true;
			}
			View nameView = pa.getLayoutInflater().inflate(R.layout.dialog_groupname, null);
			AlertDialog.Builder alert = new AlertDialog.Builder(pa, R.style.app_dialog);
			AlertDialog.Builder builder = alert.setView(nameView).setTitle("New Group");
			builder.setMessage("Enter the name of the group");
			builder.setPositiveButton("Create", new GroupsDialogClickListener(this, 1));
			builder.setNegativeButton("Cancel", new AlertClickListener(1));
			AlertDialog dialog = alert.create();
			// nameInput is kept on the controller so that the Create listener,
			// GroupsDialogClickListener mode 1, can read the typed name.
			nameInput = nameView.findViewById(R.id.discountField);
			nameInput.setHint("minimum 6 characters");
			nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			dialog.setOnShowListener(new DialogShowListener(this, 1));
			this.pa.showAlert(dialog, "GroupNameAlert", false, true);
			return true;
		}
		if(id == R.id.groups_info)
		{
			WebViewController frag;
			if(sharingMode)
				frag = WebViewController.newInstance("file:///android_asset/help/Sharing.html", "Location Sharing");
			else
				frag = WebViewController.newInstance("file:///android_asset/help/Leaderboard_group.html", "Leaderboard");
			pa.addFragment(frag, "groupInfo");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public @Override void onPause()
	{
		// Posts an empty result under "LeaderDetailController" before the base class pauses.
		this.getParentFragmentManager().setFragmentResult("LeaderDetailController", null);
		super.onPause();
	}

	public void onStart() {
		super.onStart();
		MainApplication.logScreenView("Activity", sharingMode ? "Manage groups (sharing)" : "Manage groups (leaderboard)");
	}

	public @Override void removeItemAt(IndexPath ip)
	{
		Dictionary o = (Dictionary) LeaderManager.getInstance().groupMemberships.get(ip.row);
		String title = "Really remove yourself from group ";
		String deleteTitle = "Remove";
		String temp = "To rejoin you must be invited.";
		// Owners are asked to delete the group for everyone, and other members to leave it.
		// Confirming goes to MultiActionClickListener mode 3, and Cancel to DeleteClickListener
		// with the index path.
		if(o.getBoolean("is_owner"))
		{
			title = "Really delete group "; deleteTitle = "Delete";
			temp = "All members will be removed from the group.";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(pa, R.style.app_dialog);
		builder.setTitle(title+o.getString("group_name")+"?");
		builder.setMessage(temp);
		builder.setIcon(R.drawable.ic_r_alert);
		builder.setPositiveButton(deleteTitle, new MultiActionClickListener(o, 3));
		builder.setNegativeButton("Cancel", new DeleteClickListener(this, ip, 0));
		AlertDialog dialog = builder.create();
		pa.showAlert(dialog, "ManageGroupAlert", false, false);
	}

	public @Override void startRefresh()
	{
		// ResultCallback mode 1 receives the outcome of the fetch for this controller.
		LeaderManager.getInstance().fetchMemberships(new ResultCallback(this, 1));
	}

	public @Override void tappedAt(IndexPath ip)
	{
		if(ip.section == 0)
		{
			// The account row is checked first; in cloud mode only the leaderboard row can match
			// here.
			if(ip.row == myGroupRow)
			{
				AccountManager.getInstance().showManageDialog(pa, false);
			}
			else if (ip.row == leaderboardRow)
			{
				if(LeaderManager.getInstance().currentUserId != null)
				{
					// Display options are built from the stored "leaderboardHideName" preference
					// document, and only for a signed-in user.
					Dictionary dict = (Dictionary) AppPrefs.getXmlDocument("leaderboardHideName");
					OptionDialogFragment disp = new OptionDialogFragment(dict, null);
					pa.showDialogFragment(disp, "dialog");
				}
				else
					MainApplication.showWarning("Leaderboard Display", "You must be signed in to change display properties.");
			}
		}
		else
		{
			// The group name serves both as the page title and as the key GroupMembersController
			// receives in its args.
			String groupName = ((Dictionary) LeaderManager.getInstance().groupMemberships.get(ip.row)).getString("group_name");
			SectionedListController frag = new GroupMembersController();
			frag.args.putString("pageTitle", groupName);
			frag.args.putString("groupName", groupName);
			pa.replaceFragment(frag);
		}
	}

	@Override
	public @Nullable String titleForFooterInSection(int section)
	{
		// The footer depends on sign-in and on whether any groups exist. Sharing mode prefixes a
		// line about switching sharing from the map.
		if(section == 1) {
			String addHelp = sharingMode ? "Tap + to create a group for sharing locations." : "Tap + to create a leaderboard group.";
			String signInFirst = "Sign in to view or manage location-sharing groups.";
			String startSharing = "";
			if (sharingMode == false) {
				signInFirst = "Sign in to view or manage leaderboard groups.";
			} else {
				startSharing = "To turn group sharing or or off, tap the group's menu item on the Trail Map screen.\n\n";
			}
			if (LeaderManager.getInstance().currentUserId != null)
			{
				if(LeaderManager.getInstance().groupMemberships != null && LeaderManager.getInstance().groupMemberships.items.size() > 0)
					return startSharing+"To view and manage group membership, tap the group item.\n\nSwipe to delete a group you own (●), or to remove yourself from a group owned by someone else (○).";
				return addHelp;
			}
			return signInFirst;
		}
		return null;
	}

	@Override
	public @Nullable String titleForHeaderInSection(int section)
	{
		if(section == 1)
			return "Groups I Belong to";
		return null;
	}

	@Override
	public int viewTypeAt(IndexPath ip) {
		// The section index doubles as the view type, matching holderForType.
		return ip.section;
	}
}
