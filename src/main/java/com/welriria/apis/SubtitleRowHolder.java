/*
 * Binds one subtitle row for three different list controllers, chosen by mode. Acknowledgement
 * rows show the entry name and a More accessory. Contact rows show a formatted name, a phone icon,
 * and a More accessory only when the entry has enough fields. Condition rows show a displayName
 * looked up through the session's conditions.
 */
package com.welriria.apis;

import android.widget.ImageView;

import java.util.ArrayList;

import app.core2.AppSession;
import app.core2.AppUtils;
import plist.Dictionary;
import plist.DictionaryList;

/**
 * Mode 0 binds acknowledgements, mode 1 binds contacts, and any other mode binds conditions.
 * controller must be the matching controller type, or the cast in bind throws.
 */
public final class SubtitleRowHolder extends BaseSubtitleRowHolder {
    public final SectionedListController controller;
    public final int mode;

    public SubtitleRowHolder(SectionedListController controller, int mode) {
        super(controller);
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void bind(IndexPath ip) {
        switch (this.mode) {
            case 0: {
                AcknowledgementsController ad = (AcknowledgementsController) this.controller;
                final Dictionary item = (Dictionary) ad.acknowledgements.get(ip.row);

                final String name = item.getString("name");
                this.titleView.setText(name);

                // The holder itself handles accessory clicks for every acknowledgement row.
                this.accessoryView.setOnClickListener(this);
                // adapter is the inherited field and refers to the same object as controller.
                this.accessoryView.setImageDrawable(adapter.moreImage);

                setEnabledState(false);
                break;
            }
            case 1: {
                ContactViewController ad = (ContactViewController) this.controller;
                Dictionary item = ContactViewController.getDictionaryForSectionRow(ad, ip);

                final String name = AppUtils.formatName(item.getString("name"));
                titleView.setText(name);

                final ImageView icon = iconView;
                // The accessory is cleared first because holders are reused; it is turned back on
                // below only when the More check passes.
                accessoryView.setImageBitmap(null);
                accessoryView.setOnClickListener(null);
                accessoryView.setClickable(false);

                boolean hasNumber = item.map.containsKey("number");
                // Entries with a number key get the mobile icon and others the cell icon, tinted
                // with the controller's default colour.
                icon.setImageResource(hasNumber ? R.drawable.mobile14 : R.drawable.cell);
                icon.setColorFilter(ad.defaultTintColor);

                // A background is set only in the opaque case; otherwise the row keeps its current
                // background.
                if (ad.prefersOpaqueCells)
                    itemView.setBackgroundResource(R.drawable.w7);

                // When phone alerts are suppressed, the More accessory stays hidden whatever
                // fields the entry has.
                if (!ContactViewController.isSuppressPhoneAlert(ad)) {
                    final ArrayList<String> keys = ContactViewController.getMasterKeys(ad);
                    final int size = keys.size();

                    // Show and enable More button if at least two fields <keys> have content.
                    int n = 0;
                    // Stops at the second master key found. For example, with keys number, email
                    // and fax and an entry holding number and fax, the count is 1 at number, 1 at
                    // email and 2 at fax, which shows More.
                    for (int i = 0; i < size; i++) {
                        final String key = keys.get(i);
                        if (item.map.containsKey(key))
                            n++;
                        if (n > 1) {
                            accessoryView.setOnClickListener(this);
                            accessoryView.setImageDrawable(adapter.moreImage);
                            break;
                        }
                    }
                }
                break;
            }
            default: {
                final ConditionsViewController ad = (ConditionsViewController) this.controller;
                // The section index selects the section entry, whose displayKey names a dictionary
                // in the session's conditions. That dictionary's webItems list is then indexed by
                // row.
                final DictionaryList items = ConditionsViewController.getSections(ad);
                int section = ip.section;
                final Dictionary item = (Dictionary) items.get(section);
                final AppSession session = AppSession.getInstance();
                final String key = item.getString("displayKey");
                final Dictionary payload = session.conditions.getDictionary(key);
                final DictionaryList page = (payload != null) ? payload.getList("webItems") : null;
                final String displayName = page.getDictionary(ip.row).getString("displayName");
                titleView.setText(displayName);
                break;
            }
        }
    }
}
