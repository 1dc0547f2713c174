/*
 * Supplies the option dialog's ListView with one row per entry of the "values" sub-dictionary.
 * Each row shows a label and a checkbox. A row's position doubles as its key, turned into a
 * decimal string. The entries are therefore looked up as "0", "1" and so on up to the count less
 * one. Only the row whose position equals the "state" value is drawn checked. Clicks go to an
 * OptionClickListener built for that position.
 */
package com.welriria.apis;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import plist.Dictionary;

public final class OptionListAdapter extends BaseAdapter {
   public final LayoutInflater inflater;
   public final Dictionary values;
   public final OptionDialogFragment owner;

   public OptionListAdapter(OptionDialogFragment owner, Dictionary values) {
      this.owner = owner;
      this.values = values;
      this.inflater = LayoutInflater.from(owner.host);
   }

   public int getCount() {
      // The count is the size of the "values" map, so every position below it must have a matching
      // decimal key for its label to be found.
      return ((Dictionary)this.values.get("values")).map.size();
   }

   public Object getItem(int position) {
      // Both item and id are the position itself; the adapter holds no separate item objects.
      return position;
   }

   public long getItemId(int position) {
      return position;
   }

   public int getViewTypeCount() {
      return 1;
   }

   public View getView(int position, View view, ViewGroup viewGroup) {
      // Position 2 reads its label from key "2".
      String key = Integer.toString(position);

      OptionRowHolder holder;
      // A new row is inflated only when the ListView offers none to reuse; its label and checkbox
      // views are cached in the tag so recycled rows skip findViewById.
      if (view == null) {
         view = this.inflater.inflate(R.layout.options_dialog_cell, viewGroup, false);
         holder = new OptionRowHolder();
         holder.label = (TextView) view.findViewById(R.id.label);
         holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
         view.setTag(holder);
      } else {
         holder = (OptionRowHolder) view.getTag();
      }
      // A recycled row gets the listener of the position it now shows.
      holder.checkBox.setOnClickListener(new OptionClickListener(this, position, 0));

      holder.label.setText(((Dictionary)this.values.get("values")).getString(key));
      // Only one row can show checked at a time, the one matching "state".
      holder.checkBox.setChecked(this.values.getInt("state") == position);
      return view;
   }
}
