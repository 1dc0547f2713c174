/*
 * Renders a contact section's detail as an HTML string and hands it to loadHtml, choosing the
 * content by mode. Mode 0 builds a div-based table of opening hours from the section's dictionary,
 * with one row per day and extra rows for any additional time ranges. Any other mode loads the
 * section's prebuilt "z_detail" text unchanged.
 */
package com.welriria.apis;

import java.util.Iterator;

import app.core2.AppUtils;
import app.core2.ContactActions;
import plist.Dictionary;
import plist.DictionaryList;
import util.UrlBuilder;

/**
 * Binds one contact section to HTML, picking the builder by the mode fixed at construction.
 */
public final class HoursDetailLoader extends ContentHolder {
    public final int mode;
    public final ContactDetailController controller;

    public HoursDetailLoader(ContactDetailController detail, int mode) {
        // The constant 1 passed up is kept by ContentHolder; its meaning is not used here.
        super(detail, 1);
        this.mode = mode;
        this.controller = detail;
    }

    @Override
    public void bind(IndexPath indexPath) {
        switch (this.mode) {
            case 0: {
                // The section number picks which contact dictionary to render, so it must be a
                // valid index into controller.contact.
                Dictionary dict = (Dictionary) this.controller.contact.get(indexPath.section);
                ContactActions.getInstance();
                // Stays null when hours are inactive, so loadHtml then receives null instead of an
                // empty table.
                String html = null;
                if (dict.getBoolean("hoursAreActive")) {
                    DictionaryList hoursOfOperation = (DictionaryList) dict.get("hoursOfOperation");

                    StringBuilder sb = new StringBuilder(100);
                    sb.append("<div class=\"rTable\">");
                    // Day names are taken by position, so the i-th hours entry is labelled with
                    // dayNames[i]; the list must not hold more entries than dayNames.
                    for (int i = 0; i < hoursOfOperation.items.size(); i++) {
                        Dictionary hours = (Dictionary) hoursOfOperation.get(i);
                        sb.append("<div class=\"rTableRow\"><div class=\"rTableCell\">" +
                                (ContactActions.dayNames[i]) +
                                "</div><div class=\"rTableCell\"><i>" +
                                ContactActions.formatHours(hours) +
                                "</i></div></div>");

                        // Extra time ranges are only shown for open days, and each range gets a
                        // row with an empty day cell so it lines up under that day's main hours.
                        if (hours.getBoolean("isOpen")) {
                            if (hours.get("additionalHours") != null) {
                                DictionaryList timelist = hours.getList("additionalHours");
                                Iterator iter = timelist.items.iterator();
                                while (iter.hasNext()) {
                                    Dictionary obj = (Dictionary) iter.next();
                                    sb.append("<div class=\"rTableRow\"><div class=\"rTableCell\"></div><div class=\"rTableCell\"><i>" +
                                            UrlBuilder.build(AppUtils.formatTime(obj.getString("open")), "–", AppUtils.formatTime(obj.getString("close"))) +
                                            "</i></div></div>");
                                }
                            }
                        }
                    }

                    sb.append("</div>");
                    html = sb.toString();
                }
                loadHtml(html);
                return;
            }
            default: {
                // Non-zero modes show the stored detail text for the section rather than building
                // any markup.
                Dictionary contactElm = (Dictionary) this.controller.contact.get(indexPath.section);
                loadHtml(contactElm.getString("z_detail"));
                return;
            }
        }
    }
}
