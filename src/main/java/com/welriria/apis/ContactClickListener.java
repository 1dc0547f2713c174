/*
 * Handles a button of the add-member dialog on a group-members screen. Mode 0 opens the system
 * contact picker, filtered to email entries, but only when requestPermission for contacts-read
 * returns true. Any other mode adds the member whose address was typed into the owner's email
 * field.
 */
package com.welriria.apis;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

public final class ContactClickListener implements DialogInterface.OnClickListener
{
	public final GroupMembersController owner;
	/**
	 * 0 == pick contact
	 * 1 == manual email
	 */
	public final int mode;

	public ContactClickListener(GroupMembersController owner, int mode)
	{
		this.mode = mode;
		this.owner = owner;
	}

	public final void onClick(DialogInterface dialog, int which) {
		switch (mode)
		{
			default:
				this.owner.addMemberByEmail(this.owner.emailInput.getText().toString());
				break;
			case 0:
				GroupMembersController controller = this.owner;
				if (!controller.pa.requestPermission(Manifest.permission.READ_CONTACTS)) break;
				Intent contactIntent = new Intent(android.content.Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				contactIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
				// Request code 121 tags the picked contact when it is delivered back to the
				// owner's activity-result callback.
				controller.startActivityForResult(contactIntent, 121);
		}
	}
}
