/*
 * Shows the fragment's message in a single text view, hiding that view when the message is null or
 * empty.
 */
package com.welriria.apis;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MessageFragment extends Fragment {

    /**
     * Must be set before onCreateView runs; later changes aren't displayed.
     */
    public String message;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_message, container, false);
        TextView text = view.findViewById(R.id.message);
        if (message != null && !message.isEmpty()) text.setText(message);
        else text.setVisibility(View.GONE);
        setHasOptionsMenu(false);
        return view;
    }
}
