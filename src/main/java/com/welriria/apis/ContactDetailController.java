/*
 * Shows one contact's details as a sectioned list, with one section per dictionary in
 * contact.items and one row per key whose value is non-empty there. The constructor builds
 * keysBySection once, in the same index order as contact.items. Row counts, keyAt, viewTypeAt and
 * tappedAt all read through it. viewTypeAt turns a row's key into a view type that holderForType
 * maps to a row holder, and a tap hands the row's key and section dictionary to ContactActions.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.core2.AppUtils;
import app.core2.ContactActions;
import app.core2.MainApplication;
import plist.Dictionary;
import plist.DictionaryList;

import java.util.ArrayList;
import java.util.Iterator;

public final class ContactDetailController extends SectionedListController {
    //<editor-fold desc="Instance Variables">
    public final @NonNull DictionaryList contact;
    /**
     * Entry i lists the keys shown in section i, in the order of the keys passed to the
     * constructor.
     */
    public final ArrayList<ArrayList<String>> keysBySection;
    public final ActionReceiver receiver;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public ContactDetailController(@NonNull DictionaryList contact, ArrayList<String> keys) {
        super();

        keysBySection = new ArrayList<>(6);
        this.contact = contact;
        receiver = new ActionReceiver(this, 5);

        // Each item is cast to Dictionary. For example, keys [name, phone] against a section with
        // name "A" and phone "" yield [name], because missing keys and empty strings are both
        // dropped.
        Iterator<?> iterator = contact.items.iterator();
        while (iterator.hasNext()) {
            Dictionary section = (Dictionary) iterator.next();
            ArrayList<String> sectionKeys = new ArrayList<>(9);

            for (String key : keys) {
                String str = section.get(key) != null ? section.get(key).toString() : null;
                if (str != null && !str.isEmpty()) {
                    sectionKeys.add(key);
                }
            }

            keysBySection.add(sectionKeys);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: BaseListFragment">
    @Override
    public @NonNull BaseRowHolder holderForType(int viewType) {
        // viewType comes from viewTypeAt. Types 1 and 2 both use HoursDetailLoader, with different
        // second arguments, and every other value falls through to DetailRowHolder.
        if (viewType == 0) {
            return new ImageCellHolder(this, 1);
        }

        if (viewType == 1) {
            return new HoursDetailLoader(this, 1);
        }

        if (viewType == 2) {
            return new HoursDetailLoader(this, 0);
        }

        return new DetailRowHolder(this, 0);
    }

    @Override
    public int numberOfRowsInSection(int sectionIndex) {
        // The row count comes from the filtered keys, so a section where no key matched has zero
        // rows.
        return keysBySection.get(sectionIndex).size();
    }

    @Override
    public int numberOfSections() {
        return contact.items.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These inherited fields carry the receiver and the contact-changed action it listens for.
        lFilter = new IntentFilter(ContactActions.CONTACT_CHANGED_ACTION);
        lReceiver = receiver;

        showFirstHeader = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen-view event is sent only when a single contact is shown, using its formatted
        // name from section 0.
        if (contact.items.size() == 1) {
            String headerTitle = titleForHeaderInSection(0);
            Bundle bundle = new Bundle(3);
            bundle.putString("screen_class", "Contact");
            bundle.putString("screen_name", "Contact Detail");
            bundle.putString("app_contact_name", headerTitle);
            MainApplication.logEvent(bundle, "screen_view");
        }
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: SectionedListController">
    @Override
    public @NonNull String titleForHeaderInSection(int sectionIndex) {
        Dictionary section = (Dictionary) contact.getDictionary(sectionIndex);
        return AppUtils.formatName(section.getString("name"));
    }

    @Override
    public int viewTypeAt(@NonNull IndexPath indexPath) {
        String key = keyAt(indexPath);
        // The tests run in order: imageUrl or image gives 0, z_detail gives 1, hoursOfOperation
        // gives 2, and any other key, such as name, gives 3.
        return key.equals("imageUrl") || key.equals("image") ? 0 : key.equals("z_detail") ? 1 : key.equals("hoursOfOperation") ? 2 : 3;
    }
    //</editor-fold>

    //<editor-fold desc="Instance Methods">
    public @NonNull String keyAt(@NonNull IndexPath indexPath) {
        return keysBySection.get(indexPath.section).get(indexPath.row);
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: SectionedListController">
    @Override
    public void tappedAt(@NonNull IndexPath indexPath) {
        Dictionary section = (Dictionary) contact.getDictionary(indexPath.section);
        // ContactActions picks the action from the row's key; pa is passed through unchanged from
        // inherited state.
        ContactActions.getInstance().performAction(keyAt(indexPath), section, pa);
    }
    //</editor-fold>
}
