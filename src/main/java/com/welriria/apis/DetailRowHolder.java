/*
 * Binds a title/detail text row for one of four list controllers, chosen by kind. Kind 0 describes
 * a contact field, 1 an event, 2 a lift with its status, hours, wait and message, and any other
 * kind one field of a lift detail. The owner is cast to the matching controller, so a mismatched
 * kind throws ClassCastException. Kinds 0, 2 and the default call setEnabledState to set whether
 * the row reacts to taps; kind 1 does not call it.
 */
package com.welriria.apis;

import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.LiftsConfig;
import app.core2.MainApplication;
import app.core2.RefreshScheduler;
import plist.Dictionary;

public final class DetailRowHolder extends TextFieldHolder {
    public final int kind;
    public final SectionedListController owner;

    public DetailRowHolder(SectionedListController owner, int kind){
        super(owner);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void bind(IndexPath path) {

        boolean clickable;

        switch (this.kind) {
            case 0: {
                ContactDetailController controller = (ContactDetailController)this.owner;

                // The section selects a contact dictionary and keyAt selects which of its fields
                // this row shows. A key not matched below leaves the title and detail texts
                // unchanged.
                Dictionary contactDict = (Dictionary)controller.contact.get(path.section);
                String key = controller.keyAt(path);

                if (key.equals("number")) {
                    this.titleView.setText("Phone.");
                    this.detailView.setText(contactDict.getString(key) + ".  Tap to place a call");
                } else if (key.equals("sms")) {
                    this.titleView.setText("Text Message");
                    this.detailView.setText(contactDict.getString(key) + ".  Tap to send message");
                } else if (key.equals("mailto")) {
                    this.titleView.setText("Email");
                    this.detailView.setText(contactDict.getString(key));
                } else if (key.equals("url")) {
                    this.titleView.setText("Web");
                    this.detailView.setText("Go to web page");
                } else if (key.equals("online_ordering")) {
                    this.titleView.setText("Order Online");
                    this.detailView.setText("Place Your Order");
                } else if (key.equals("rect")) {
                    this.titleView.setText("Map");
                    this.detailView.setText("See location on base area map");
                } else if (key.equals("z_reservations")) {
                    this.titleView.setText("Reservations");
                    this.detailView.setText("Make a reservation");
                } else if (key.equals("menu")) {
                    this.titleView.setText(contactDict.getString("title"));
                    // A "menu" entry whose title is missing or empty falls back to the menu title
                    // string resource.
                    if (this.titleView.getText().length() == 0) this.titleView.setText(controller.getString(R.string.contact_view_menu_title));
                    this.detailView.setText(null);
                } else if (key.equals("placeId")) {
                    this.titleView.setText("Google Maps");
                    this.detailView.setText("Get directions from your current location");
                }

                clickable = true;
                // Every contact row is enabled except phone and SMS rows while the app runs in
                // debug mode.
                if (MainApplication.isDebugMode && (key.equals("number") || key.equals("sms"))) {
                    clickable = false;
                }
                this.setEnabledState(clickable);
                break;
            }

            case 1: {
                Dictionary info = ((EventViewController) this.owner).dictionaryForSectionRow(path);
                // The "titleFirst" setting sets the order: true puts the event title above the
                // date; false puts the date first.
                boolean swapLabels = RefreshScheduler.getInstance().settings.getBoolean("titleFirst");
                if (swapLabels) {
                    this.titleView.setText(info.getString("eventTitle"));
                    this.detailView.setText(info.getString("eventDisplayDate"));
                } else {
                    this.titleView.setText(info.getString("eventDisplayDate"));
                    this.detailView.setText(info.getString("eventTitle"));
                }
                break;
            }
            case 2: {
                Dictionary dict = ((LiftsViewController) this.owner).dictionaryForSectionRow(path);
                // liftImage is treated as a drawable resource id, with 0 or less clearing the
                // icon. status indexes statusColors and statusNames, so it must lie within both
                // arrays.
                int liftImg = dict.getInt("liftImage");
                int liftStatus = dict.getInt("status");
                if (liftImg > 0) {
                    this.iconView.setImageDrawable(MainApplication.instance.getDrawable(liftImg));
                    this.iconView.setColorFilter(LiftsConfig.statusColors[liftStatus]);
                    iconView.setPadding(10, 10, 20, 10);
                } else {
                    this.iconView.setImageBitmap(null);
                }

                String liftName = dict.getString("name");
                this.titleView.setText(AppUtils.formatName(liftName));

                StringBuilder detailedInfo = new StringBuilder();

                // The detail line starts with the difficulty when present, otherwise with the
                // status name.
                if (dict.get("difficulty") != null) {
                    detailedInfo.append(dict.getString("difficulty"));
                } else
                    detailedInfo.append(LiftsConfig.statusNames[liftStatus] );

                clickable = false;
                // "liftHours" is preferred over "times". Hours are added bare for status 1 and in
                // parentheses for status 0 or 5, and other statuses omit them. For example, status
                // 5 with hours "9-4" appends " (Hours 9-4)".
                String hours = dict.getString(dict.get("liftHours") != null ? "liftHours" : "times");
                if (hours != null && !hours.isEmpty()) {
                    if (liftStatus == 1)
                        detailedInfo.append(" " + hours);
                    else if (liftStatus == 0 || liftStatus == 5)
                        detailedInfo.append(" (Hours " + hours + ")");
                }
                // Wait time is added only for status 1; for example, "5 min" appends ".  5 min
                // wait".
                if (liftStatus == 1)
                {
                    hours = dict.getString("waitTime");
                    if (hours != null)
                    {
                        detailedInfo.append(".  " + hours + " wait");
                    }
                }

                // A non-empty lift message is appended after a period as the last part of the
                // detail line.
                if (dict.get("liftMessage") != null)
                {
                    hours = dict.getString("liftMessage");
                    if (!hours.isEmpty())
                    {
                        detailedInfo.append(". " + hours);
                    }
                }

                // A lift row is tappable only when it has coordinates or a url.
                if (dict.get("coordinates") != null || dict.get("url") != null)
                {
                    clickable = true;
                }
                this.setEnabledState(clickable);

                this.detailView.setText(detailedInfo);
                break;
            }

            default: {
                LiftDetailController weatherController = (LiftDetailController) this.owner;
                // visibleKeys maps the row to a field of the lift. Only "hf_slope" changes the
                // title, to "Gradient"; the detail is the raw field value, and the row is never
                // tappable.
                String fieldKey = (String) weatherController.visibleKeys.get(path.row);

                if (fieldKey.equals("hf_slope"))
                    this.titleView.setText("Gradient");
                String info = weatherController.lift.getString(fieldKey);
                this.detailView.setText(info);

                this.setEnabledState(false);
            }
        }
    }
 }
