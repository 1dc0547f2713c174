/*
 * Shows the members of one leader group as a single grouped section. onCreate finds the group by
 * its groupName argument among LeaderManager's group memberships, and most other methods read that
 * group. The group's owner gets an add-member menu item, a footer hint and swipe-to-remove on rows
 * of members who are not owners. A member can be added from the email dialog or from a returned
 * contact, and both paths end in addMemberByEmail's POST. Pull-to-refresh calls fetchGroupDetails,
 * whose callback ends the refresh, and the LEADER_GROUP_MEMBERS_UPDATED broadcast reaches
 * refreshReceiver.
 */
package com.welriria.apis;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import app.core2.LeaderManager;
import app.core2.MainApplication;
import plist.ConfigNumber;
import plist.Dictionary;
import plist.DictionaryList;
import util.UrlBuilder;

public class GroupMembersController extends SectionedListController {

    /**
     * The membership dictionary whose group_name matches the groupName argument, or null when none
     * matches. Its leadGroupMembers list backs the rows, and its is_owner flag gates adding,
     * removing and the footer.
     */
    public Dictionary group;
    /**
     * Set each time the add-member dialog is built, so it stays null until the first time the add
     * item is chosen.
     */
    public TextView emailInput;
    /**
     * Becomes lReceiver in onCreate, paired with the members-updated filter.
     */
    public final ActionReceiver refreshReceiver = new ActionReceiver(this, 12);

    /**
     * Only an owner of the group may remove a row, and a row whose member is also marked is_owner
     * can never be removed.
     */
    public final boolean canEditItemAt(IndexPath indexPath) {
        Dictionary dictionary = (Dictionary) ((DictionaryList) this.group.get("leadGroupMembers")).get(indexPath.row);
        return this.group.getBoolean("is_owner") && !dictionary.getBoolean("is_owner");
    }

    /**
     * Every row uses the same holder, whatever the requested type.
     */
    public final BaseRowHolder holderForType(int type) {
        return new RowViewHolder(this, 2);
    }

    public final int numberOfRowsInSection(int section) {
        Dictionary dictionary = this.group;
        // Returns zero rows while the group or its member list is absent.
        if (dictionary != null && dictionary.get("leadGroupMembers") != null) {
            return ((DictionaryList) this.group.get("leadGroupMembers")).items.size();
        }
        return 0;
    }

    public final int numberOfSections() {
        return 1;
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Cursor cursor = null;
        // Only a successful result for request 121 is handled.
        if (requestCode == 121 && resultCode == Activity.RESULT_OK) {
            try {
                try {
                    // Queries the returned data URI for display_name and data1, and uses data1 of
                    // the first row as the email address.
                    cursor = this.pa.getContentResolver().query(data.getData(), new String[]{"display_name", "data1"}, null, null, null);
                    int columnIndex = cursor.getColumnIndex("data1");
                    cursor.moveToFirst();
                    addMemberByEmail(cursor.getString(columnIndex));
                } catch (Exception e) {
                    // A missing URI or an empty result throws and ends here: the stack trace is
                    // printed and no member is added.
                    e.printStackTrace();
                }
            } finally {
                // The cursor is closed on every path, including after a failed read.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public final void onCreate(Bundle bundle) {
        Dictionary dictionary;
        super.onCreate(bundle);
        LeaderManager instance = LeaderManager.getInstance();
        String string = this.args.getString("groupName");
        // Linear scan that stops at the first group_name match. If the loop runs past the last
        // item, group stays null.
        ArrayList items = instance.groupMemberships.items;
        int size = items.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                dictionary = null;
                break;
            }
            Object obj = items.get(i);
            i++;
            dictionary = (Dictionary) obj;
            if (dictionary.getString("group_name").equals(string)) {
                break;
            }
        }
        this.group = dictionary;
        // The members-updated broadcast is routed to refreshReceiver through these two fields.
        this.lFilter = new IntentFilter(LeaderManager.LEADER_GROUP_MEMBERS_UPDATED);
        this.lReceiver = this.refreshReceiver;
        this.isGrouped = true;
        footersEnabled(true);
        refreshEnabled(true);
    }

    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.lead_group_members, menu);
        // Non-owners, and a missing group, lose the add item.
        if (this.group == null || !this.group.getBoolean("is_owner")) {
            menu.removeItem(R.id.action_add_member);
        }
        this.pa.tintMenuIcons(menu);
    }

    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_add_member) {
            return super.onOptionsItemSelected(item);
        }
        // Builds an email prompt with Add, Cancel and Find in Contacts buttons. Add and Find in
        // Contacts share the ContactClickListener type, with kinds 1 and 0.
        View inflate = this.pa.getLayoutInflater().inflate(R.layout.dialog_email, null);
        TextView textView = inflate.findViewById(R.id.dialogPrompt);
        this.emailInput = inflate.findViewById(R.id.emailField);
        textView.setText("Enter the member's email address");
        this.emailInput.setHint("Email address");
        this.emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.pa, R.style.AppTheme_AlertDialog);
        builder.setView(inflate).setTitle("Add A Group Member");
        builder.setPositiveButton("Add", new ContactClickListener(this, 1));
        builder.setNegativeButton("Cancel", new AlertClickListener(3));
        ContactClickListener contactsListener = new ContactClickListener(this, 0);
        // Neutral button text and listener
        builder.setNeutralButton("Find in Contacts", contactsListener);
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(this, 2));
        this.pa.showAlert(dialog, "GroupMemberAlert", false, false);
        return true;
    }

    public final void addMemberByEmail(String email) {
        // Wraps the single address in a one-item list stored under member_emails.
        DictionaryList emails = new DictionaryList(1);
        emails.add(new ConfigNumber(email));
        LeaderManager instance = LeaderManager.getInstance();
        Dictionary dictionary = this.group;
        Dictionary dictionary2 = new Dictionary();
        dictionary2.put("member_emails", emails);
        // The path is joined from the contacts id and the group's group_id, as
        // resorts/<contactsId>/user_groups/<group_id>/user_group_memberships/bulk_add. Nothing
        // here waits for the response.
        instance.sendRequest(dictionary2, UrlBuilder.build("resorts/", MainApplication.storage.getContactsId(), "/user_groups/", dictionary.getString("group_id"), "/user_group_memberships/bulk_add"), "POST");
    }

    /**
     * Removal is not immediate. A confirmation names the member; its Remove button carries the
     * member dictionary and its Cancel button carries the index path.
     */
    public final void removeItemAt(IndexPath indexPath) {
        Dictionary dictionary = (Dictionary) ((DictionaryList) this.group.get("leadGroupMembers")).get(indexPath.row);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.pa, R.style.AppTheme_AlertDialog);
        builder.setTitle("Really remove " + dictionary.getString("display_name") + " from group?");
        builder.setIcon(R.drawable.ic_warning_solid);
        builder.setPositiveButton("Remove", new DeleteClickListener(this, dictionary, 2));
        builder.setNegativeButton("Cancel", new DeleteClickListener(this, indexPath, 1));
        this.pa.showAlert(builder.create(), "RemoveMemberAlert", false, false);
    }

    public final void startRefresh() {
        // ResultCallback kind 2 ends the refresh and reloads the list on success. Errors are not
        // shown.
        LeaderManager.getInstance().fetchGroupDetails(this.group, new ResultCallback(this, 2));
    }

    public final void tappedAt(IndexPath indexPath) {
    }

    public final String titleForFooterInSection(int section) {
        // The footer hint follows the same owner check as the add item.
        if (this.group != null && this.group.getBoolean("is_owner")) {
            return "Tap + to add a member. Swipe to remove a member.";
        }
        return null;
    }

    /**
     * With a single section this is always 0.
     */
    public final int viewTypeAt(IndexPath indexPath) {
        return indexPath.section;
    }
}
