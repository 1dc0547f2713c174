/*
 * Row holder shared by two lists, with the constructor fixing the mode: 0 binds a group membership
 * for GroupsViewController, and 1 binds a recorded run with an enable checkbox for
 * TrackDetailController. boundObject is the bound group Dictionary in mode 0 but the CheckBox in
 * mode 1, so every cast of it depends on mode. onCheckedChanged writes a checkbox change back by
 * mode: the sharing group in LeaderManager, followed by an adapter refresh, or the run's
 * "trackEnabled" flag.
 */
package com.welriria.apis;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.BoolValue;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * binds group rows and track run rows
 */
public final class GroupOrRunRowHolder extends BaseRowHolder implements CompoundButton.OnCheckedChangeListener
{
	public final int mode;
	public final SectionedListController controller;
	public final TextView titleView;
	public final TextView detailView;
	public Object boundObject;

	public GroupOrRunRowHolder(GroupsViewController o) {
		super(o, o.vInflater.inflate(R.layout.list_group_row, o.recyclerView, false));
		mode = 0;
		controller = o;
		titleView = itemView.findViewById(R.id.group_title);
		detailView = itemView.findViewById(R.id.run_detail);
	}

	public GroupOrRunRowHolder(TrackDetailController o) {
		super(o, o.vInflater.inflate(R.layout.list_lift_row, o.recyclerView, false));
		mode = 1;
		controller = o;
		titleView = itemView.findViewById(R.id.run_title);
		detailView = itemView.findViewById(R.id.run_detail);
		// In this mode boundObject holds the CheckBox rather than data, so bind and
		// onCheckedChanged cast it to CheckBox.
		boundObject = itemView.findViewById(R.id.onSlope);
		((CheckBox) boundObject).setOnCheckedChangeListener(this);
		setEnabledState(false);
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch(mode) {
			case 0:
				// Checking shares with the bound group, and unchecking passes null. Counts are
				// recomputed before notifyDataSetChanged so that section sizes match the new
				// state.
				LeaderManager.getInstance().syncSharingGroup(isChecked ? (Dictionary) boundObject : null);
				SectionedAdapter adapter = ((GroupsViewController) controller).rootAdapter;
				adapter.recomputeCounts();
				adapter.notifyDataSetChanged();
				break;
			default:
				// The run is found by currentRow().row in the log's "logRuns" list, not by a
				// stored reference.
				Dictionary row = (Dictionary) ((DictionaryList) ((TrackDetailController) controller).log.get("logRuns")).get(currentRow().row);
				row.put("trackEnabled", new BoolValue(isChecked));
				break;
		}
	}

	@Override
	public final void bind(IndexPath ip) {
		switch(mode)
		{
			case 0:
				boundObject = (Dictionary) LeaderManager.getInstance().groupMemberships.get(ip.row);
				DictionaryList members = (DictionaryList)((Dictionary) boundObject).get("leadGroupMembers");
				// ● marks a group the user owns and ○ one they only belong to; for example, an
				// owned group "Alps" shows "● Alps".
				String title = ((Dictionary)boundObject).getBoolean("is_owner") ? "●" : "○";
				titleView.setText(String.format("%s %s", title, ((Dictionary)boundObject).getString("group_name")));

				if(members != null)
				{
					int sharing = 0;
					int total = members.items.size();
					// total counts every member, while sharing skips any member whose "id" equals
					// the group's "id". For example, 3 members with 2 sharing give "3 members, 2
					// sharing", and 1 member gives "1 member".
					for(Object o: members.items)
					{
						Dictionary member = (Dictionary) o;
						if(!member.getString("id").equals(((Dictionary)boundObject).getString("id")))
							sharing += member.getBoolean("is_sharing_location") ? 1 : 0;
					}

					if(((GroupsViewController) controller).sharingMode)
						detailView.setText(String.format((total == 1) ? "%d member, %d sharing" : "%d members, %d sharing", total, sharing));
					else
						detailView.setText(String.format((total == 1) ? "%d member" : "%d members", total));
				}
				else
					detailView.setText(null);
				break;
			default:
				TrackDetailController trackController = (TrackDetailController) controller;
				Dictionary run = (Dictionary) ((DictionaryList) trackController.log.get("logRuns")).get(ip.row);
				// Numeric run fields are read through BoolValue.value; the start time is in
				// milliseconds and is converted before formatting.
				String time = trackController.timeFormat.format(ConfigDate.fromMillis(((BoolValue) run.get("trackStartTime")).value));
				double dist = ((BoolValue) run.get("trackDistance")).value;
				double drop = ((BoolValue) run.get("trackDrop")).value;
				double dur = ((BoolValue) run.get("trackDuration")).value;
				if(MainApplication.storage.loggingDownhill)
				{
					titleView.setText(String.format("%d (%s)  %s", ip.row+1, time, AppUtils.formatHeight((float) dist, true)));
					// dur is split into whole hours and the remaining minutes, so 5400 gives "1 hr
					// 30 min".
					detailView.setText(String.format("%d hr %d min", (long) dur / 60 / 60, (long) dur / 60 % 60));
				}
				else {
					float maxSpeed = (float) ((BoolValue) run.get("trackMaxSpeed")).value;
					String max = "——";
					if(maxSpeed > 0)
						max = AppUtils.formatSpeed(maxSpeed * 3600 / 1000);
					// The average is distance over duration, so 1200 over 300 gives 4, which is
					// shown as 14.4 after scaling.
					double averageSpeed = dist / dur;
					String avg = "——";
					if(averageSpeed > 0)
						avg = AppUtils.formatSpeed((float) (averageSpeed * 3600 / 1000));
					String liftLine = "";
					if(run.get("tracklift") != null)
						liftLine = "From " + ((Dictionary) run.get("tracklift")).get("name") + "\n";
					titleView.setText(String.format("%d (%s)  %s", ip.row + 1, time, AppUtils.formatHeight((float) drop, true)));
					// Signed-in users see only the lift line and the time; others also get average
					// and maximum speed. For example, 125 seconds reads "2 min 5 sec".
					if (MainApplication.isSignedIn)
						detailView.setText(
								liftLine + String.format("%d min %d sec", (long) dur / 60, (long) dur % 60));
					else
						detailView.setText(
								liftLine + String.format("%d min %d sec", (long) dur / 60, (long) dur % 60) + ", " + avg + " (max " + max + ")");

				}
				((CheckBox) boundObject).setChecked(((BoolValue) run.get("trackEnabled")).boolValue());

				break;
		}
	}
}
