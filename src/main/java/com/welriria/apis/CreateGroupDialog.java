/*
 * Non-cancelable dialog fragment that asks for a name and hands it to GroupDialogClickListener.
 * onCreate caches the hosting activity and a letters-and-digits pattern. onCreateDialog then
 * inflates the name layout, titles the dialog from the "pageTitle" argument and wires Create and
 * Cancel to listener modes 1 and 0. onCreate must run before onCreateDialog, because host is used
 * there. nameField, which the Create listener reads, is assigned only once the dialog has been
 * built.
 */
package com.welriria.apis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.core2.MainApplication;
import app.main.MainActivity;
import androidx.appcompat.app.AlertDialog;

import java.util.regex.Pattern;

public class CreateGroupDialog extends DialogFragment
{
	public MainActivity host;
	public EditText nameField;
	public Pattern alphanumPattern;
	
	public CreateGroupDialog()
	{
		super();
	}

	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The caller must supply arguments; without a "pageTitle" entry, getString gives a null
		// title.
		String title = getArguments().getString("pageTitle");

		AlertDialog.Builder alert = new AlertDialog.Builder(host, R.style.app_dialog);
		LayoutInflater inflater = host.getLayoutInflater();
		@SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_name, null);
		nameField = view.findViewById(R.id._name);

		AlertDialog.Builder builder = alert.setView(view).setTitle(title);
		builder.setPositiveButton("Create", new GroupDialogClickListener(this, 1));
		builder.setNegativeButton("Cancel", new GroupDialogClickListener(this, 0));
		AlertDialog dialog = alert.create();
		dialog.setOnShowListener(new DialogShowListener(this, 4));
		this.setCancelable(false);

		Window window = dialog.getWindow();
		// The transparent window background lets the app_dialog style draw the visible frame.
		window.setBackgroundDrawable(MainApplication.transparentColorDrawable);
		return dialog;
	}

	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		alphanumPattern = Pattern.compile("^[a-zA-Z0-9]*$");
		host = (MainActivity) getActivity();
	}
}
