/*
 * Backs three kinds of list row: a section table header, a day of the track log, and a row of a
 * web-driven list. The constructor used sets mode, owner and the concrete type of detailView. bind
 * then switches on mode and casts owner and detailView back to match. Mode 1 sums the day's
 * enabled runs into a title and a two-line summary. Mode 2 fills a button and caption from the
 * controller's dictionary for the index path.
 */
package com.welriria.apis;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import app.core2.AppUtils;
import app.core2.DeviceRegistry;
import app.core2.MainApplication;
import plist.Dictionary;
import plist.DictionaryList;
import plist.BoolValue;

public final class ListRowHolder extends BaseRowHolder {

    /**
     * 0 for a table header, 1 for a track-log day, 2 for a web list row; bind relies on it to pick
     * the casts it makes.
     */
    public final int mode;

    /**
     * A SectionedAdapter in mode 0, a TrackViewController in mode 1 and a WebListViewController in
     * mode 2.
     */
    public final Object owner;

    /**
     * An ImageView in mode 0, a TextView in mode 1 and a Button in mode 2.
     */
    public final View detailView;

    public final TextView titleView;

   /**
    * Each new-track button is shown only when its mode is available and is hidden otherwise. The
    * "3d" and "2d" tags let this holder, as the shared click listener, tell the two buttons apart.
    */
   public ListRowHolder(TrackViewController owner) {
      super(owner, owner.vInflater.inflate(R.layout.track_view_cell1, owner.recyclerView, false));
      this.mode = 1;
      this.owner = owner;
      View view = this.itemView;
      this.titleView = view.findViewById(R.id.text1);
      this.detailView = (TextView) view.findViewById(R.id.detail_text);

      Button mode2d = view.findViewById(R.id.new_track_2d);
      Button mode3d = view.findViewById(R.id.new_track_3d);
      if (MainApplication.is3dEnabled) {
         mode3d.setTag("3d");
         mode3d.setOnClickListener(this);
      } else {
         mode3d.setVisibility(View.GONE);
      }
      if (TrackViewController.getHas2Dmap(owner)) {
         mode2d.setTag("2d");
         mode2d.setOnClickListener(this);
      } else {
         mode2d.setVisibility(View.GONE);
      }

      ImageView more = view.findViewById(R.id.more);
      more.setOnClickListener(this);
      more.setImageDrawable(owner.moreImage);
      setEnabledState(false);
   }

   /**
    * Here titleView is the editable detail_text field, watched by a TextChangeWatcher with index
    * 1. detailView is a button that this holder also listens to.
    */
   public ListRowHolder(WebListViewController owner) {
      super(owner, owner.vInflater.inflate(R.layout.single_row_content, owner.recyclerView, false));
      this.mode = 2;
      this.owner = owner;
      View view = this.itemView;
      TextChangeWatcher watcher1 = new TextChangeWatcher(this, 1);
      this.detailView = (Button) view.findViewById(R.id.button_image);
      this.detailView.setOnClickListener(this);
      this.titleView = view.findViewById(R.id.detail_text);
      this.titleView.addTextChangedListener(watcher1);
   }

   /**
    * Inflates through the adapter's source controller, since the adapter itself has no inflater or
    * RecyclerView.
    */
   public ListRowHolder(SectionedAdapter owner) {
      super(owner.source, owner.source.vInflater.inflate(R.layout.table_header_cell, owner.source.recyclerView, false));
      this.mode = 0;
      this.owner = owner;
      View view = this.itemView;
      this.titleView = view.findViewById(R.id.header_title);
      this.detailView = (ImageView) view.findViewById(R.id.image);
      setEnabledState(false);
   }

    @Override
    public final void bind(IndexPath ip) {
        if (mode == 0) {
            SectionedListController listController = ((SectionedAdapter) owner).source;
            titleView.setText(SectionedListController.getHeaderText(listController));
            ((ImageView) detailView).setImageDrawable(MainApplication.getDrawableByName(SectionedListController.getHeaderImage(listController)));
        }
        else if (mode == 1) {
            TextView detail = (TextView) detailView;
            DictionaryList logList = DeviceRegistry.getInstance().getLogs();

            // Outside modern mode the list rows run one ahead of the log list, so row 3 reads log
            // 2.
            int pos = ip.row;
            if (!TrackViewController.isModernMode((TrackViewController) owner)) {
                pos -= 1;
            }
            Dictionary log = (Dictionary) logList.get(pos);
            String dayName = DeviceRegistry.dayLabel(log);
            // Counts every run of the day, enabled or not; only enabled runs add to activeTracks
            // and the sums below.
            int totalTracks = ((DictionaryList) log.get("logRuns")).items.size();

            float dist = 0;
            double time = 0;
            float vert = 0;
            int activeTracks = 0;
            String unit;
            DictionaryList mainList = (DictionaryList) log.get("logRuns");
            Iterator outerIter = mainList.items.iterator();
            // Drop, distance and duration are added only for runs with trackEnabled set; disabled
            // runs still count toward totalTracks.
            while (outerIter.hasNext()) {
                Dictionary map = (Dictionary) outerIter.next();
                if (map.getBoolean("trackEnabled")) {
                    activeTracks++;
                    vert += (float) ((BoolValue) map.get("trackDrop")).value;
                    dist += (float) ((BoolValue) map.get("trackDistance")).value;
                    time += ((BoolValue) map.get("trackDuration")).value;
                }
            }
            if (MainApplication.storage.loggingDownhill) {
                // Any count other than more than one, zero included, gets the singular word.
                if (totalTracks > 1) {
                    unit = "tracks";
                } else {
                    unit = "track";
                }
                // The summed distance is divided by 1000 before formatting, so 2500 becomes 2.5.
                String distStr = AppUtils.formatDistance(dist / (float) 1000, true);
                // The duration is truncated to whole seconds, then split into whole hours and
                // leftover minutes; 5400 gives "1 hr 30 min".
                String timeStr = String.format("%d hr %d min", ((long) time) / 60 / 60, (((long) time) / 60) % 60);
                StringBuilder distTimeSB = new StringBuilder("Distance: ");
                distTimeSB.append(distStr);
                distTimeSB.append("\nTime: ");
                distTimeSB.append(timeStr);
                String distTimeStr = distTimeSB.toString();
                detail.setText(distTimeStr);
            }
            else {
                // Without downhill logging the summary shows vertical drop and distance instead of
                // distance and time, and the unit word becomes run or runs.
                if (totalTracks > 1) {
                    unit = "runs";
                } else {
                    unit = "run";
                }
                String vertStrLocal = AppUtils.formatHeight(vert, true);
                StringBuilder vertDistSB = new StringBuilder("Vertical: ");
                vertDistSB.append(vertStrLocal);
                vertDistSB.append("\nDistance: ");
                String distStrLocal = AppUtils.formatDistance(dist / (float) 1000, true);
                vertDistSB.append(distStrLocal);
                String vertDistStr = vertDistSB.toString();
                detail.setText(vertDistStr);
            }

            titleView.setTextColor(Color.BLACK);
            // When all runs are enabled the title reads like "Mon:  5 runs"; otherwise like "Mon:
            // 2 of 5 runs". The unit's plural form follows the total, not the enabled count.
            if (activeTracks == totalTracks) {
                titleView.setText(String.format("%s:  %d %s", dayName, totalTracks, unit));
            }
            else {
                titleView.setText(String.format("%s:  %d of %d %s", dayName, activeTracks, totalTracks, unit));
            }
        }
        else {
            WebListViewController listCon = (WebListViewController) owner;
            Dictionary mainDict = listCon.dictionaryForSectionRow(ip);
            Button buttonView = (Button) detailView;
            buttonView.setText(mainDict.getString("name"));
            // The row index goes into the button's tag so its click can be traced back to this
            // row.
            buttonView.setTag(ip.row);
            String text1 = mainDict.getString("caption");
            titleView.setText(text1);
            View view = this.itemView;
            view.setBackgroundColor(Color.TRANSPARENT);
            // A height from the controller applies only when positive; otherwise the row keeps its
            // layout height.
            if (WebListViewController.getCellHeight(listCon) > 0) {
                int rowHeight = WebListViewController.getCellHeight(listCon);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = rowHeight;
                view.setLayoutParams(params);
            }
            if (mainDict.map.containsKey("image")) {
                Drawable drawable = MainApplication.getDrawableByName(mainDict.getString("image"));
                boolean highlighted = WebListViewController.isTemplateIcons(listCon);
                // A fresh layered drawable is loaded for each bind. Layer 0 is then replaced by
                // the named image, and the whole drawable is tinted only when the controller uses
                // template icons.
                LayerDrawable layers = (LayerDrawable) MainApplication.instance.getDrawable(R.drawable.map_button_list_mode);
                buttonView.setCompoundDrawablesWithIntrinsicBounds(layers, null, null, null);
                layers.setDrawable(0, drawable);
                if (highlighted) {
                    layers.setTint(MainApplication.instance.getColor(R.color.theme_tint));
                }
            } else {
                // Clears the icon so a recycled row that once had an image does not keep showing
                // it.
                buttonView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }
}
