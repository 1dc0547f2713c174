/*
 * Base view for home-screen tiles configured by a plist Dictionary. The inflating constructor
 * loads a layout into the view, finds the shared title, image, background and button children, and
 * applies rounding, background and tint colors from the keys declared below. Subclasses then fill
 * the children through setTitle or formatTitle and setImage, and override update, unregister and
 * resume as needed. Static fields such as app, foregroundColor, tileColor, the typefaces and the
 * default background id are shared by all cells, and must be set before cells are built, because
 * the constructor and formatTitle read them.
 */
package com.welriria.cells;

import app.receiver.AppBroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import util.UrlBuilder;

import app.core2.AppUtils;
import core.DateFormats;
import app.core2.MainApplication;
import app.main.MainActivity;

import plist.Dictionary;

public abstract class BaseCell extends RelativeLayout {

    public static final String kHomeCellShortName = "shortName";
    public static final String kHomeCellTitle = "title";
    public static final String kHomeCellTitleLeft = "titleLeft";
    public static final String kHomeCellBoldTitle = "boldTitle";
    public static final String kHomeCellTitleSize = "smallSize";
    public static final String kHomeCellOverlayTitle = "overlayTitle";
    public static final String kHomeCellHideTitle = "hideTitle";
    public static final String kHomeCellBottomTitle = "bottomTitle";
    public static final String kHomeCellImage = "image";
    public static final String kHomeCellTitleBackgroundImage = "titleBackgroundImage";
    public static final String kHomeCellTitleBackgroundColor = "titleBackgroundColor";
    public static final String kHomeCellBackgroundColor = "cellBackgroundColor";
    public static final String kHomeCellBackgroundImage = "cellBackgroundImage";
    public static final String kHomeCellBackgroundRounded = "cellBackgroundRounded";
    public static final String kHomeCellTintColor = "cellTintColor";
    public static final String kHomeCellTextTintColor = "cellTextTintColor";
    public static final String kHomeAction = "action";
    public static final String kHomeCellKeepIconColor = "keepIconColor";
    public static final String kHomeCellDetailText = "detailText";
    public static final String kHomeCellType = "cellType";
    public static final String kHomeCellWidthMultiple = "widthMultiple";
    public static final String kHomeCellExtraImage = "extraImage";
    public static final String kHomeCellImageModeFit = "imageModeFit";
    public static final String kHomeCellSubtitle = "subtitle";
    public static final String kHomeCellSubtitle2 = "subtitle2";
    public static final String kHomeCellTextLines = "textLines";

    /**
     * Subclasses register this receiver with filter on the local broadcaster and drop it again in
     * unregister.
     */
    protected BroadcastReceiver receiver = new AppBroadcastReceiver(this, 2);
    /**
     * Holds the ".appToForeground" action once the inflating constructor has run; it stays null
     * after the one-argument constructor, so subclasses that add actions depend on the inflating
     * one.
     */
    protected IntentFilter filter;
    public Dictionary dictionary;
    /**
     * Shared activity that formatTitle asks for the page title when the dictionary has no text for
     * the key.
     */
    public static MainActivity app;
    public TextView title, bottomTitle;
    public ImageView imageView, backgroundImageView;
    public Button button;
    /**
     * Icon tint from cellTintColor, else foregroundColor; textTintColor falls back to this value,
     * so a cell with only cellTintColor uses one color for text and icon.
     */
    public int tintColor;
    public int textTintColor;
    public static int foregroundColor, tileColor;
    public static int valueColor;
    public static Typeface standardFace, overlayFace, titleFace;
    /**
     * Drawable id set by setDefaultBackground; zero means none, and the constructor then falls
     * back to tileColor.
     */
    private static int defaultBackgroundID;

    /**
     * Builds an empty cell with nothing inflated, so the child views, filter and dictionary stay
     * null.
     */
    public BaseCell(Context ctx) {
        super(ctx, null, 0);
    }

    public void init(Context ctx) {

    }

    public BaseCell(Context ctx, int resID, Dictionary _dictionary) {
        super(ctx, null, 0);
        // The layout must be inflated before the lookups below. A lookup returns null when the
        // layout lacks that id, which is why later code checks imageView and backgroundImageView.
        LayoutInflater.from(ctx).inflate(resID, this);
        filter = new IntentFilter(".appToForeground");
        dictionary = _dictionary;

        title = (TextView) findViewById(R.id.title);
        bottomTitle = (TextView) findViewById(R.id.lowerTitle);
        imageView = (ImageView) findViewById(R.id.image);
        backgroundImageView = (ImageView) findViewById(R.id.cell_background);
        button = (Button) findViewById(R.id.cell_item_button);

        // The radius is in dp and RoundedOutlineProvider scales it by density. Clipping to the
        // outline makes the children follow the rounded corners, and a value of 0 or less keeps
        // square corners.
        float radius = _dictionary.getFloat(kHomeCellBackgroundRounded);
        if (radius > 0.0f) {
            setOutlineProvider(new RoundedOutlineProvider(this, radius));
            setClipToOutline(true);
        }
        // Background, first match wins: an explicit cellBackgroundColor. Otherwise, and only when
        // the layout has no cell_background image view, a named cellBackgroundImage, then the
        // default background drawable, then tileColor.
        if (_dictionary.get(kHomeCellBackgroundColor) != null)
            setBackgroundColor(AppUtils.parseColor(_dictionary.getString(kHomeCellBackgroundColor)));
        else if (backgroundImageView == null) {
            if (_dictionary.map.containsKey(kHomeCellBackgroundImage))
                setBackground(MainApplication.getDrawableByName(_dictionary.getString(kHomeCellBackgroundImage)));
            else if (defaultBackgroundID > 0)
                setBackground(MainApplication.instance.getDrawable(defaultBackgroundID));
            else
                setBackgroundColor(tileColor);
        }

        if (_dictionary.get(kHomeCellTintColor) != null)
            tintColor = AppUtils.parseColor(_dictionary.getString(kHomeCellTintColor));
        else
            tintColor = foregroundColor;

        if (_dictionary.get(kHomeCellTextTintColor) != null)
            textTintColor = AppUtils.parseColor(_dictionary.getString(kHomeCellTextTintColor));
        else
            textTintColor = tintColor;

        // Runs last because it needs the textTintColor set just above.
        setTextTint((ViewGroup)findViewById(R.id.cell_content));
    }

    /**
     * Walks the tree depth-first. A Button is also a TextView, so it is recolored and its children
     * are not visited.
     */
    public void setTextTint(ViewGroup layout) {
        int cnt = layout.getChildCount();
        for (int i = 0; i < cnt; ++ i) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView)
                ((TextView) view).setTextColor(textTintColor);
            else if (view instanceof ViewGroup)
                setTextTint((ViewGroup)view);
        }
    }

    /**
     * Picks "homecell_summer" when the stored summer flag is on, and "homecell" when the flag is
     * off or the summer id comes back 0. Only cells built afterwards use the new id.
     */
    public static void setDefaultBackground() {
        if (MainApplication.storage.summer)
            defaultBackgroundID = MainApplication.getDrawableId("homecell_summer");
        else
            defaultBackgroundID = 0;
        if (defaultBackgroundID == 0)
            defaultBackgroundID = MainApplication.getDrawableId("homecell");
    }

    /**
     * No-op hook; subclasses refresh their content here, receiving a null intent on the first
     * build.
     */
    public void update(Intent intent) {
    }

    /**
     * A hidden title returns at once, so none of the styling below reaches it. Auto-size is turned
     * off before a fixed smallSize is applied, so the size holds. boldTitle replaces titleFace
     * with the default bold typeface.
     */
    public void formatTitle(TextView text, String key) {
        if (dictionary.getBoolean(kHomeCellHideTitle)) {
            text.setVisibility(GONE);
            return;
        }
        // Only for cells with a background image: the title background color if one is given.
        // Otherwise a shadow half the text size that contrasts with the text, dark (0xbb000000)
        // when textTintColor luminance is above 0.5 and light otherwise, so white text gets a dark
        // shadow.
        if (backgroundImageView != null) {
            String bg = dictionary.getString(kHomeCellTitleBackgroundColor);
            if (bg != null)
                text.setBackgroundColor(AppUtils.parseColor(bg));
            else
                text.setShadowLayer(text.getTextSize() / 2, 0, 0, AppUtils.luminance(textTintColor) > 0.5 ? 0xbb000000 : 0xbbffffff);
        }
        text.setGravity(dictionary.getBoolean(kHomeCellTitleLeft) ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        if (titleFace != null)
            text.setTypeface(titleFace);
        if (dictionary.map.containsKey(kHomeCellTitleSize)) {
            float size = dictionary.getFloat(kHomeCellTitleSize);
            text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            text.setTextSize(size);
        }
        if (dictionary.getBoolean(kHomeCellBoldTitle)) {
            text.setTypeface(null, Typeface.BOLD);
        }
        // Without text for key, the title becomes the fragmentTitle of the page the activity finds
        // for this dictionary, or null text when no page matches.
        if (dictionary.get(key) != null) {
            text.setText(dictionary.getString(key));
        }
        else {
            Dictionary pageDict = app.findPage(dictionary);
            text.setText(pageDict != null ? pageDict.getString("fragmentTitle") : null);
        }
        // textLines of 0 or less means unlimited, for example 0 gives Integer.MAX_VALUE and 3
        // gives 3. Without the key the title is limited to one line.
        if (dictionary.map.containsKey(kHomeCellTextLines)) {
            int lines = dictionary.getInt(kHomeCellTextLines);
            text.setMaxLines(lines <= 0 ? Integer.MAX_VALUE : lines);
        } else
            text.setMaxLines(1);
        // Set explicitly so a view that the layout or an earlier call left GONE shows once it is
        // formatted.
        text.setVisibility(VISIBLE);
    }

    /**
     * No-op; cells that register their receiver override this to unregister it.
     */
    public void unregister() {

    }

    /**
     * Needs a layout with a cell_background view, because backgroundImageView is null otherwise.
     */
    public void setBackgroundImage(String name) {
        backgroundImageView.setImageDrawable(MainApplication.getDrawableByName(name));
    }

    /**
     * Does nothing without an image view or an image name. The name "dateImage" is replaced by a
     * name that UrlBuilder builds from "event", today's date in the shared date format and "_w",
     * so the icon changes with the day. keepIconColor shows the drawable as it is, and otherwise
     * it is tinted with tintColor.
     */
    public void setImage() {
        if (imageView == null)
            return;
        String imgName = dictionary.getString(kHomeCellImage);
        if (imgName != null) {
            if (imgName.equals("dateImage"))
                imgName = UrlBuilder.build("event", DateFormats.getInstance().dateFormat.format(new Date()), "_w");
            if (dictionary.getBoolean(kHomeCellKeepIconColor))
                imageView.setImageDrawable(MainApplication.getDrawableByName(imgName));
            else
                imageView.setImageDrawable(MainApplication.getTintedDrawableByName(tintColor, imgName));
        }
    }

    /**
     * No-op hook for subclasses.
     */
    public void resume() {

    }

    /**
     * Formats the bottom title instead of the top one when bottomTitle is set, with shortName as
     * its text, and returns that view so callers can style it further.
     */
    public TextView setTitle() {
        TextView text = dictionary.getBoolean(kHomeCellBottomTitle) ? bottomTitle : title;
        formatTitle(text, kHomeCellShortName);
        return text;
    }
}
