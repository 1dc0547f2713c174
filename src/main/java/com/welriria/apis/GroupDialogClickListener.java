/*
 * Button handler for CreateGroupDialog: mode 0 only dismisses, and any other mode lowercases the
 * typed name, dismisses and passes the name to TicketManager.addTicket.
 */
package com.welriria.apis;

import android.content.DialogInterface;

import app.core2.TicketManager;

public final class GroupDialogClickListener implements DialogInterface.OnClickListener
{
	public final int mode;
	public final CreateGroupDialog dialog;

	public GroupDialogClickListener(CreateGroupDialog o, int m)
	{
		mode = m;
		dialog = o;
	}

	@Override
	public final void onClick(DialogInterface d, int which) {
		switch(mode)
		{
			case 0:
				dialog.dismiss();
				break;
			default:
				// Lowercasing means "ABC123" and "abc123" reach addTicket as the same name.
				String name = dialog.nameField.getText().toString().toLowerCase();
				dialog.dismiss();
				TicketManager.getInstance().addTicket(name);
				break;
		}
	}
}
