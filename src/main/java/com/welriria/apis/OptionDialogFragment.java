/*
 * Shows a dialog whose list offers the choices stored under "values" in the given dictionary, one
 * checkbox row per choice, through OptionListAdapter. The title is the one passed in, or the
 * dictionary's "name" when that is null. onCreate stores the hosting MainActivity before
 * onCreateView builds the adapter. That order matters because the adapter takes its LayoutInflater
 * from host. checkedIndex copies the dictionary's "state" value when the view is made.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.core2.MainApplication;
import app.main.MainActivity;
import plist.Dictionary;
import plist.BoolValue;

public final class OptionDialogFragment extends DialogFragment {

   public final Bundle args;
   public int checkedIndex;
   public final Dictionary values;
   public MainActivity host;
   public final String title;


   public OptionDialogFragment(Dictionary values, String title) {
      this.args = new Bundle();
      this.values = values;
      // A null title falls back to the dictionary's "name" entry.
      this.title = title == null ? values.getString("name") : title;
   }

   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setStyle(DialogFragment.STYLE_NORMAL, R.style.AlertDialog);
      // Must be set here, before onCreateView, because OptionListAdapter's constructor builds its
      // inflater from host.
      host = (MainActivity) getActivity();
   }

   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.options_dialog, container, false);
      ListView listView = (ListView)view.findViewById(R.id.list);
      listView.setAdapter(new OptionListAdapter(this, values));
      // Read from the "state" entry's long value, cast to int; it is the index of the currently
      // chosen option.
      this.checkedIndex = (int) ((BoolValue) values.get("state")).longValue;
      getDialog().setTitle(title);
      getDialog().getWindow().setBackgroundDrawable(MainApplication.transparentColorDrawable);
      return view;
   }
}
