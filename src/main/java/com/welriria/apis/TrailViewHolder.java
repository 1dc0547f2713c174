/*
 * One row holder class serves two lists, chosen by the constructor: variant 1 for
 * TrailViewController rows and variant 0 for ContactViewController rows. Trail rows show a level
 * or named image, a run status icon, groomed, snowmaking and night icons, the name, and a distance
 * or comment subtitle; they are enabled only when the trail has a path. Contact rows show name,
 * opening status, photo and up to six labeled action buttons spread over rows, plus either a
 * details button or a more button. The fields buttons, groomedIcon, snowIcon and nightIcon hold
 * different view types per variant, and bind casts them by variant, so each constructor only works
 * with its own bind branch.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core2.AppUtils;
import app.core2.ContactActions;
import app.core2.DeviceConfig;
import app.core2.MainApplication;
import plist.BoolValue;
import plist.Dictionary;

import java.util.Date;

public final class TrailViewHolder extends BaseRowHolder {
    //<editor-fold desc="Instance Variables">
    public final int variant; // 0 = contact, 1 = trail

    /**
     * The status ImageView in variant 1, and a Button[6] in variant 0.
     */
    public final Object buttons;

    public final SectionedListController controller;

    public final TextView nameText;
    public final TextView subtitleText;
    public final ImageView photo;
    /**
     * In variant 0 these hold the second button row, the third button row and the more button, not
     * icons.
     */
    public final View groomedIcon, snowIcon, nightIcon;
    //</editor-fold>

    //<editor-fold desc="Initialization">
    public TrailViewHolder(TrailViewController controller) {
        // The row layout is whatever TrailViewController.getCellType returns for this controller.
        super(controller, controller.vInflater.inflate(TrailViewController.getCellType(controller), controller.recyclerView, false));
        this.variant = 1;

        this.controller = controller;

        photo = ((ImageView) itemView.findViewById(R.id.levelIcon));
        nameText = ((TextView) itemView.findViewById(R.id.trailName));
        subtitleText = ((TextView) itemView.findViewById(R.id.subtitleText));
        buttons = ((ImageView) itemView.findViewById(R.id.status));
        // With hideIcons set, the status icon is hidden once here, and bind never makes it visible
        // again.
        if (DeviceConfig.getInstance().hideIcons) {
            ((ImageView) buttons).setVisibility(View.GONE);
        }
        groomedIcon = (ImageView) itemView.findViewById(R.id.groomed);
        snowIcon = (ImageView) itemView.findViewById(R.id.snow);
        nightIcon = (ImageView) itemView.findViewById(R.id.night);
    }

    public TrailViewHolder(ContactViewController controller) {
        super(controller, controller.vInflater.inflate(R.layout.list_contact, controller.recyclerView, false));
        this.variant = 0;

        this.controller = controller;
        this.buttons = new Button[6];

        photo = ((ImageView) itemView.findViewById(R.id.image));
        nameText = ((TextView) itemView.findViewById(R.id.title));
        subtitleText = ((TextView) itemView.findViewById(R.id.hours));

        // Rows 2 and 3 are ConstraintLayouts whose visibility bind sets from the action count.
        groomedIcon = (ConstraintLayout) itemView.findViewById(R.id.buttonRow2);
        snowIcon = (ConstraintLayout) itemView.findViewById(R.id.buttonRow3);

        // This is the more button; the holder handles its clicks as well as those of the six
        // action buttons.
        nightIcon = (Button) itemView.findViewById(R.id.contactMore);
        nightIcon.setOnClickListener(this);

        ((Button[]) buttons)[0] = ((Button) itemView.findViewById(R.id.actionButton1));
        ((Button[]) buttons)[1] = ((Button) itemView.findViewById(R.id.actionButton2));
        ((Button[]) buttons)[2] = ((Button) itemView.findViewById(R.id.actionButton3));
        ((Button[]) buttons)[3] = ((Button) itemView.findViewById(R.id.actionButton4));
        ((Button[]) buttons)[4] = ((Button) itemView.findViewById(R.id.actionButton5));
        ((Button[]) buttons)[5] = ((Button) itemView.findViewById(R.id.actionButton6));

        for (int i = 0; i < 6; i++) {
            ((Button[]) buttons)[i].setOnClickListener(this);
        }

        // Contact rows start disabled here; trail rows get their enabled state in bind, from
        // hasPath.
        setEnabledState(false);
        if (controller.prefersOpaqueCells) {
            itemView.setBackgroundResource(R.drawable.bg_row);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Overrides: BaseRowHolder">
    @Override
    public void bind(IndexPath indexPath) {
        String subtitle;
        switch (variant) {
            case 0: {
                Dictionary ct = ContactViewController.getDictionaryForSectionRow((ContactViewController) controller, indexPath);
                String nameStr = AppUtils.formatName(ct.getString("name"));
                nameText.setText(nameStr);
                String formattedDate = ContactActions.getInstance().openingStatus(ct, new Date());
                // The subtitle is hidden when openingStatus returns null.
                if (formattedDate != null) {
                    subtitleText.setText(formattedDate);
                    subtitleText.setVisibility(View.VISIBLE);
                } else {
                    subtitleText.setVisibility(View.GONE);
                }

                subtitleText.setText(ContactActions.getInstance().openingStatus(ct, new Date()));
                // The photo is looked up by imageUrl, with a copy of the index path.
                Bitmap bitmap = ContactActions.getInstance().loadImage(ct.getString("imageUrl"), 0, new IndexPath(indexPath));
                photo.setImageBitmap(bitmap);

                String[] keys = ContactActions.KEYS;
                // keyIndex indexes KEYS, LABELS and ICONS together, and buttonIndex is the
                // slot. The first six present keys get buttons.
                int keyIndex = 0;
                // buttonIndex ends as the number of actions shown, and that number decides the
                // layout below: row 2 appears from three actions, row 3 from five, and the more
                // button only when the count is even.
                int buttonIndex = 0;
                for (String key : keys) {
                    // Scanning KEYS stops once all six buttons hold actions.
                    if (buttonIndex >= ((Button[]) buttons).length) {
                        break;
                    }
                    if (ct.map.containsKey(key)) {
                        // The number key shows its own value as the label; every other key uses
                        // its fixed entry from LABELS.
                        String label = key.equals("number") ? ct.getString(key) : ContactActions.LABELS[keyIndex];
                        int iconRes = ContactActions.ICONS[keyIndex];
                        Drawable drawable = MainApplication.instance.getDrawable( iconRes);
                        // The icon is scaled to fit a 28 by 28 box while keeping its aspect ratio,
                        // then multiplied by density. For example, a 56 by 28 icon gives scales
                        // 0.5 and 1.0, takes 0.5 and becomes 28 by 14; at density 2 it gets bounds
                        // of 56 by 28 pixels.
                        float originalWidth = drawable.getIntrinsicWidth();
                        float originalHeight = drawable.getIntrinsicHeight();
                        float targetSize = 28.0f;
                        float widthScale = targetSize / originalWidth;
                        float heightScale = targetSize / originalHeight;
                        if (heightScale < widthScale) {
                            originalWidth *= heightScale;
                            originalHeight *= heightScale;
                        } else {
                            originalWidth *= widthScale;
                            originalHeight *= widthScale;
                        }
                        // The bounds must be set here because setCompoundDrawables draws with the
                        // drawable's current bounds.
                        drawable.setBounds(0, 0, (int) (originalWidth * MainApplication.density), (int) (originalHeight * MainApplication.density));
                        ((Button[]) buttons)[buttonIndex].setCompoundDrawables(drawable, null, null, null);
                        ((Button[]) buttons)[buttonIndex].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        ((Button[]) buttons)[buttonIndex].setText(label);
                        ((Button[]) buttons)[buttonIndex].setTag(key);
                        ((Button[]) buttons)[buttonIndex].setVisibility(View.VISIBLE);
                        buttonIndex++;
                    }
                    keyIndex++;
                }

                // With an odd number of actions the next free button leads to the details
                if (buttonIndex < ((Button[]) buttons).length && (buttonIndex & 1) > 0) {
                    // With three actions, button 3 becomes Details, tagged "100", with a 12dp
                    // carat on the right. buttonIndex is not advanced, so the layout below still
                    // counts three actions.
                    Drawable carat = MainApplication.getDrawableByName("carat");
                    int iconSize = (int) (MainApplication.density * 12.0f);
                    carat.setBounds(0, 0, iconSize, iconSize);
                    ((Button[]) buttons)[buttonIndex].setText("Details");
                    ((Button[]) buttons)[buttonIndex].setTag("100");
                    ((Button[]) buttons)[buttonIndex].setCompoundDrawables(null, null, carat, null);
                    ((Button[]) buttons)[buttonIndex].setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                }

                ((ConstraintLayout) snowIcon).setVisibility((buttonIndex <= 4) ? View.GONE : View.VISIBLE);
                ((ConstraintLayout) groomedIcon).setVisibility((buttonIndex <= 2) ? View.GONE : View.VISIBLE);
                ((Button) nightIcon).setVisibility((buttonIndex & 1) > 0 ? View.GONE : View.VISIBLE);
                break;
            }
            // Trail branch: the icon fields are cast back to ImageViews for this variant.
            case 1: {
                ImageView nightView = ((ImageView) nightIcon);
                ImageView snowView = ((ImageView) snowIcon);
                ImageView groomedIcon = ((ImageView) this.groomedIcon);
                TrailViewController controller = (TrailViewController) this.controller;
                Dictionary trail = controller.dictionaryForSectionRow(indexPath);
                // The image is chosen by precedence: a named image first, else the bitmap for the
                // trail's level, else none, in which case the view is hidden below.
                if (trail.map.containsKey("image")) {
                    photo.setImageDrawable(MainApplication.getDrawableByName(trail.getString("image")));
                } else if (trail.map.containsKey("level")) {
                    photo.setImageBitmap(TrailViewController.levelImage[trail.getInt("level")]);
                } else {
                    photo.setImageDrawable(null);
                }

                photo.setVisibility(photo.getDrawable() != null ? View.VISIBLE : View.GONE);

                BoolValue statusValue = ((BoolValue) trail.get("runStatus"));
                // A missing runStatus counts as -1, and the shift by one maps it to
                // statusImage[0]; runStatus 1 uses statusImage[2].
                int status = statusValue != null ? (int) statusValue.value : -1;
                ((ImageView) buttons).setImageBitmap(TrailViewController.statusImage[status + 1]);

                BoolValue groomedValue = ((BoolValue) trail.get("groomed"));
                // The groomed icon is hidden by default. It is shown only when status is missing
                // or at least 1 and groomed is positive; groomed 2 chooses groomedImage1, and any
                // other positive value chooses groomedImage.
                groomedIcon.setVisibility(View.GONE);
                if (statusValue == null || status >= 1) {
                    if (groomedValue != null) {
                        int groomed = (int) groomedValue.value;
                        if (groomed > 0) {
                            groomedIcon.setImageBitmap(groomed == 2 ? TrailViewController.groomedImage1 : TrailViewController.groomedImage);
                            groomedIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Snowmaking and night skiing each toggle their own icon from a boolean flag.
                if (trail.getBoolean("snowmaking")) {
                    snowView.setVisibility(View.VISIBLE);
                    snowView.setImageBitmap(TrailViewController.snowImage);
                } else {
                    snowView.setVisibility(View.GONE);
                }

                if (trail.getBoolean("nightSkiing")) {
                    nightView.setVisibility(View.VISIBLE);
                    nightView.setImageBitmap(TrailViewController.nightImage);
                } else {
                    nightView.setVisibility(View.GONE);
                }

                String name = trail.getString("name");
                nameText.setText(name);

                // Distance wins once storage has loaded and hc_miles exists, and it is formatted
                // with the controller's units setting. Otherwise the comment is used, and with
                // neither the subtitle is hidden.
                if (MainApplication.storage.loaded && trail.get("hc_miles") != null) {
                    subtitle = AppUtils.formatDistance(trail.getString("hc_miles"), TrailViewController.isUnits(controller));
                } else subtitle = trail.get("comment") != null ? trail.getString("comment") : null;
                if (subtitle != null) {
                    subtitleText.setText(subtitle);
                    subtitleText.setVisibility(View.VISIBLE);
                } else {
                    subtitleText.setVisibility(View.GONE);
                }

                boolean hasPath = trail.getBoolean("hasPath");
                // Trail rows are enabled only when hasPath is true.
                setEnabledState(hasPath);
            }
        }
    }
    //</editor-fold>
}
