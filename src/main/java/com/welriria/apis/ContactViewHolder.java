/*
 * Fills one contact row with the formatted name, the contact's opening status at the current time,
 * the photo, up to three action buttons and a more button. The constructor inflates contact_row
 * and makes the holder the click listener for the more button and the action buttons, while the
 * photo gets its own ActionClickListener. bind reads the row's contact dictionary from
 * ContactViewController and picks buttons by scanning ContactActions.KEYS in order.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.ContactActions;
import plist.Dictionary;

import java.util.Date;

public final class ContactViewHolder extends BaseRowHolder {
    //<editor-fold desc="Instance Variables">
    public final ImageButton[] actionButtons;
    public final ContactViewController controller;
    public final TextView dateText;
    public final ImageButton moreButton;
    public final TextView nameText;
    public final ImageView photo;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public ContactViewHolder(ContactViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.contact_row, controller.recyclerView, false));
        // There are three slots, so bind shows at most three actions.
        actionButtons = new ImageButton[3];
        this.controller = controller;

        photo = itemView.findViewById(R.id.image);
        nameText = itemView.findViewById(R.id.title);
        dateText = itemView.findViewById(R.id.hours);
        moreButton = itemView.findViewById(R.id.contactMore);
        moreButton.setOnClickListener(this);

        actionButtons[0] = itemView.findViewById(R.id.actionButton1);
        actionButtons[1] = itemView.findViewById(R.id.actionButton2);
        actionButtons[2] = itemView.findViewById(R.id.actionButton3);
        for (int i = 0; i < 3; i++) {
            actionButtons[i].setOnClickListener(this);
        }
        setEnabledState(false);
        photo.setOnClickListener(new ActionClickListener(this, 3));
        if (controller.prefersOpaqueCells) {
            itemView.setBackgroundResource(R.drawable.bg_row);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: BaseRowHolder">
    @Override
    public void bind(IndexPath indexPath) {
        Dictionary ct = ContactViewController.getDictionaryForSectionRow(controller, indexPath);
        String name = ct.getString("name");
        String nameStr = AppUtils.formatName(name);
        nameText.setText(nameStr);

        String formattedDate = ContactActions.getInstance().openingStatus(ct, new Date());
        dateText.setText(formattedDate);

        ContactActions instance = ContactActions.getInstance();
        // The bitmap is looked up by imageUrl, with a fresh copy of the index path.
        Bitmap bitmap = instance.loadImage(ct.getString("imageUrl"), 0, new IndexPath(indexPath));
        photo.setImageBitmap(bitmap);
        String[] keys = ContactActions.KEYS;
        int keyCount = 0;
        int visibleKeys = 0;

        // keyCount follows the position in KEYS so ICONS stays aligned, while visibleKeys counts
        // filled slots. If the contact has the keys at positions 1 and 4, slot 0 gets ICONS[1],
        // slot 1 gets ICONS[4], and slot 2 is hidden below.
        for (String key : keys) {
            if (visibleKeys >= actionButtons.length) {
                break;
            }
            if (ct.map.containsKey(key)) {
                actionButtons[visibleKeys].setImageResource(ContactActions.ICONS[keyCount]);
                actionButtons[visibleKeys].setTag(key);
                actionButtons[visibleKeys].setVisibility(View.VISIBLE);
                visibleKeys++;
            }
            keyCount++;
        }

        // Unused slots are hidden so a reused row shows no buttons left over from an earlier
        // contact.
        while (visibleKeys < 3) {
            actionButtons[visibleKeys].setVisibility(View.GONE);
            visibleKeys++;
        }

        int addressKeys = 0;
        for (String addressKey : ContactViewController.getMasterKeys(controller)) {
            if (ct.map.containsKey(addressKey)) {
                addressKeys++;
            }
        }
        // The more button appears only when two or more of the controller's master keys are
        // present in the contact.
        int visibility = addressKeys > 1 ? View.VISIBLE : View.GONE;
        moreButton.setVisibility(visibility);
    }
    //</editor-fold>
}
