/*
 * One row holder class serves two screens, chosen by the constructor and stored in variant.
 * Variant 1 comes from PushViewController and shows a push message with title, timestamp, body and
 * an open button. Variant 0 comes from ContactViewController and shows a contact with opening
 * status, up to six icon buttons and a more button. The loosely typed fields actionButton and
 * buttons hold different view types per variant, and bind casts them by variant, so the casts only
 * work with the matching constructor.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.ContactActions;
import app.core2.MainApplication;
import plist.Dictionary;

import java.text.DateFormat;
import java.util.Date;

public final class PushDetailViewHolder extends BaseRowHolder {
    // <editor-fold desc="Instance Variables">
    public final View actionButton;

    /**
     * Holds the message TextView in variant 1 and an ImageButton[6] in variant 0.
     */
    public final Object buttons;

    /**
     * Declared as the base type; bind casts it to PushViewController or ContactViewController
     * according to variant.
     */
    public final SectionedListController controller;

    public final TextView dateText;
    public final TextView titleText;
    public final int variant;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public PushDetailViewHolder(PushViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.push_message_row, controller.recyclerView, false));
        this.variant = 1;

        this.controller = controller;
        titleText = ((TextView) itemView.findViewById(R.id.title));
        dateText = ((TextView) itemView.findViewById(R.id.timestamp));
        // The message view is kept in buttons, since this layout has no action buttons.
        buttons = ((TextView) itemView.findViewById(R.id.message));
        // This is a Button in this variant and an ImageButton in variant 0; in both cases the
        // holder is its click listener.
        actionButton = (Button) itemView.findViewById(R.id.buttonOpen);
        actionButton.setOnClickListener(this);
        setEnabledState(false);
    }

    public PushDetailViewHolder(ContactViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.list_dialog, controller.recyclerView, false));
        this.variant = 0;

        this.controller = controller;
        // Six slots, filled from the layout's actionButton1 through actionButton6.
        this.buttons = new ImageButton[6];

        titleText = ((TextView) itemView.findViewById(R.id.title));
        dateText = ((TextView) itemView.findViewById(R.id.hours));
        actionButton = (ImageButton) itemView.findViewById(R.id.contactMore);
        actionButton.setOnClickListener(this);

        ((ImageButton[]) buttons)[0] = ((ImageButton) itemView.findViewById(R.id.actionButton1));
        ((ImageButton[]) buttons)[1] = ((ImageButton) itemView.findViewById(R.id.actionButton2));
        ((ImageButton[]) buttons)[2] = ((ImageButton) itemView.findViewById(R.id.actionButton3));
        ((ImageButton[]) buttons)[3] = ((ImageButton) itemView.findViewById(R.id.actionButton4));
        ((ImageButton[]) buttons)[4] = ((ImageButton) itemView.findViewById(R.id.actionButton5));
        ((ImageButton[]) buttons)[5] = ((ImageButton) itemView.findViewById(R.id.actionButton6));
        for (int i = 0; i < 6; i++) {
            ((ImageButton[]) buttons)[i].setOnClickListener(this);
        }
        // The opaque background is applied only when the contact controller asks for it.
        if (controller.prefersOpaqueCells) {
            itemView.setBackgroundResource(R.drawable.bg_row);
        }
        setEnabledState(false);
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: BaseRowHolder">
    @Override
    public void bind(IndexPath indexPath) {
        Dictionary ct;
        String nameStr;

        switch (variant) {
            case 0: {
                ct = ContactViewController.getDictionaryForSectionRow((ContactViewController) controller, indexPath);
                String name = ct.getString("name");
                nameStr = AppUtils.formatName(name);
                titleText.setText(nameStr);
                // nameStr is reused to hold the opening status at the current time.
                nameStr = ContactActions.getInstance().openingStatus(ct, new Date());
                dateText.setText(nameStr);

                String[] keys = ContactActions.KEYS;
                int count = 0;
                int slot = 0;
                // count indexes KEYS and ICONS, and slot is the button slot, so the icon follows
                // the key. Only the first six present keys get buttons.
                for (String keyToCheck : keys) {
                    // Scanning KEYS stops once all six slots are taken.
                    if (slot >= ((ImageButton[]) buttons).length) {
                        break;
                    }
                    if (ct.map.containsKey(keyToCheck)) {
                        int res = ContactActions.ICONS[count];
                        // Icons are loaded through the application instance rather than the
                        // itemView's context.
                        Drawable d = MainApplication.instance.getDrawable( res);
                        ((ImageButton[]) buttons)[slot].setImageDrawable(d);
                        ((ImageButton[]) buttons)[slot].setTag(keyToCheck);
                        ((ImageButton[]) buttons)[slot].setVisibility(View.VISIBLE);
                        slot++;
                    }
                    count++;
                }

                // Leftover slots are hidden so a reused row keeps no stale buttons; with four
                // present keys, slots 4 and 5 are hidden.
                while (slot < ((ImageButton[]) buttons).length) {
                    ((ImageButton[]) buttons)[slot].setVisibility(View.GONE);
                    slot++;
                }

                int addressKeysCount = 0;
                for (String addressKey : ContactViewController.getMasterKeys((ContactViewController) this.controller)) {
                    if (ct.map.containsKey(addressKey)) {
                        addressKeysCount++;
                    }
                }

                // The more button shows only when at least two master keys are present.
                int visibility = addressKeysCount > 1 ? View.VISIBLE : View.GONE;
                ((ImageButton) actionButton).setVisibility(visibility);
                break;
            }
            case 1: {
                ct = ((PushViewController) controller).dictionaryForSectionRow(indexPath);

                String title = ct.getString("title");
                titleText.setText(title);
                // A null or empty title hides the title view instead of leaving a blank line.
                int visibility = title != null && title.length() != 0 ? View.VISIBLE : View.GONE;
                titleText.setVisibility(visibility);

                String body = ct.getString("body");
                ((TextView) buttons).setText(body);

                // The open button is shown whenever the message has a url value.
                String url = ct.getString("url");
                ((Button) actionButton).setVisibility(url != null ? View.VISIBLE : View.GONE);

                Date date = ct.getDate("date");
                // The time format comes from PushViewController's shared formatter.
                DateFormat dateFormat = PushViewController.getTimeFormatter();
                String formattedDate = dateFormat.format(date);
                dateText.setText(formattedDate);
                break;
            }
        }
    }
    //</editor-fold>
}
