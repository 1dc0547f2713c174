/*
 * Binds one row of the conditions list from the shared session's "areas" list. Kind 0 shows the
 * temperature, and wind if present, of the area at path.row. Any other kind shows snow depth for
 * the first two areas that report snow, using path.row as the index into each area's snow list.
 * The constructor inflates a layout with an area-name label and two name/value pairs, and records
 * two text sizes. bind then switches between a two-line layout that shows the area name
 * (multiTextSize) and a single-line one that hides it (singleTextSize).
 */
package com.welriria.apis;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core2.AppSession;
import plist.Dictionary;
import plist.DictionaryList;

import java.util.ArrayList;

public final class ConditionsRowHolder extends BaseRowHolder
{
    /**
     * Selects the branch in bind: 0 for temperature/wind rows, any other value for snow rows.
     */
    public final int kind;
    public final TextView areaNameView;
    /**
     * Read once in the constructor from the first name label as inflated, so bind can restore the
     * layout's two-line size after a recycled holder was shrunk or grown.
     */
    public final float multiTextSize;
    /**
     * Read from the area-name label as inflated; the single-line layout reuses this larger label
     * size for the data cells.
     */
    public final float singleTextSize;
    public final TextView[] nameViews = new TextView[2];
    public final TextView[] valueViews = new TextView[2];

    public ConditionsRowHolder(ConditionsViewController owner, int kind) {
        // The RecyclerView is passed as parent only for layout parameters; attachToRoot is false
        // because the RecyclerView adds the item view itself.
        super(owner, owner.vInflater.inflate(R.layout.conditions_row_2, owner.recyclerView, false));
        this.kind = kind;
        View view = this.itemView;

        this.areaNameView = view.findViewById(R.id.area_name);
        this.nameViews[0] = view.findViewById(R.id.name_1);
        this.valueViews[0] = view.findViewById(R.id.value_1);
        this.nameViews[1] = view.findViewById(R.id.name_2);
        this.valueViews[1] = view.findViewById(R.id.value_2);

        // getTextSize returns pixels, which is why every later setTextSize call uses
        // COMPLEX_UNIT_PX to reproduce these sizes exactly.
        this.singleTextSize = this.areaNameView.getTextSize();
        this.multiTextSize = this.nameViews[0].getTextSize();
        view.setEnabled(false);
    }

    @Override
    public final void bind(IndexPath path) {

        switch (this.kind) {
            case 0: {
                // path.row indexes the areas list directly, and the "temperature" dictionary is
                // used below without a null check, so each area bound here is expected to carry
                // one.
                DictionaryList areaList = AppSession.getInstance().conditions.getList("areas");
                Dictionary area = areaList.getDictionary(path.row);
                Dictionary tempInfo = area.getDictionary("temperature");
                Dictionary windInfo = area.getDictionary("wind");

                // count the areas that report a temperature
                ArrayList areas = areaList.items;
                int size = areas.size();
                int count = 0;
                // Recomputed on every bind. When more than one area has a temperature, each row
                // must say which area it is. For example, with three such areas count is 3, so the
                // name shows at multiTextSize; with one area the name is hidden and the cells use
                // singleTextSize.
                for (int pos = 0; pos < size; ++pos) {
                    if (((Dictionary) areas.get(pos)).map.containsKey("temperature")) {
                        count++;
                    }
                }

                TextView nameLabel = this.areaNameView;
                TextView[] dataLabels = this.nameViews;
                TextView[] dataValues = this.valueViews;

                if (count > 1) {
                    nameLabel.setVisibility(View.VISIBLE);
                    nameLabel.setText(area.getDictionary("areaName").getString("value"));
                    dataLabels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                    dataValues[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                    dataLabels[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                    dataValues[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                } else {
                    nameLabel.setVisibility(View.GONE);
                    dataLabels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.singleTextSize);
                    dataValues[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.singleTextSize);
                    dataLabels[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.singleTextSize);
                    dataValues[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.singleTextSize);
                }

                // With wind, temperature and wind fill the two label/value pairs. Without it, the
                // temperature name goes in the first label and its value in the second value cell,
                // right-aligned. The other two cells are cleared so text from a recycled row does
                // not remain.
                if (windInfo != null) {
                    dataValues[1].setGravity(Gravity.TOP | Gravity.START);
                    dataLabels[0].setText(tempInfo.getString("displayName"));
                    dataLabels[1].setText(windInfo.getString("displayName"));
                    dataValues[0].setText(AppSession.getInstance().formatValue(tempInfo));
                    dataValues[1].setText(AppSession.getInstance().formatValue(windInfo));
                } else {
                    dataLabels[0].setText(tempInfo.getString("displayName"));
                    dataLabels[1].setText(null);
                    dataValues[0].setText(null);
                    dataValues[1].setGravity(Gravity.RIGHT);
                    dataValues[1].setText(AppSession.getInstance().formatValue(tempInfo));
                }
                break;
            }
            default: {
                DictionaryList dictList = AppSession.getInstance().conditions.getList("areas");
                ArrayList baseAreas = dictList.items;
                Dictionary baseSection1 = null;
                String upperName = null;
                Dictionary baseSection2 = null;
                String lowerName = null;

                // the first two areas that report snow
                int count = baseAreas.size();
                for (int pos = 0; pos < count; ++pos ) {
                    Dictionary area = (Dictionary) baseAreas.get(pos);
                    DictionaryList snowInfo = area.getList("snow");
                    if (snowInfo.items.size() <= 0) {
                        continue;
                    }
                    if (baseSection1 != null) {
                        lowerName = area.getDictionary("areaName").getString("value");
                        baseSection2 = snowInfo.getDictionary(path.row);
                        break;
                    }
                    upperName = area.getDictionary("areaName").getString("value");
                    baseSection1 = snowInfo.getDictionary(path.row);
                }

                // Stays null when only one area reports snow; an empty formatted depth is treated
                // the same way below.
                String lowerValue = null;
                if (baseSection2 != null) {
                    lowerValue = AppSession.getInstance().formatDepth(baseSection2.getString("value"));
                }

                TextView nameLabel = this.areaNameView;
                TextView[] dataLabels = this.nameViews;
                TextView[] dataValues = this.valueViews;
                // Two-area layout: the header shows the snow entry's displayName, the labels show
                // the two area names, and the values show their formatted depths.
                if (lowerValue != null && !lowerValue.isEmpty()) {
                    nameLabel.setVisibility(View.VISIBLE);
                    nameLabel.setText(baseSection1.getString("displayName"));
                    dataLabels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                    dataValues[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                    dataLabels[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                    dataValues[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.multiTextSize);
                    dataValues[1].setGravity(Gravity.TOP | Gravity.START);
                    dataLabels[0].setText(upperName);
                    dataLabels[1].setText(lowerName);
                    dataValues[0].setText(AppSession.getInstance().formatDepth(baseSection1.getString("value")));
                    dataValues[1].setText(lowerValue);
                } else {
                    nameLabel.setVisibility(View.GONE);
                    dataLabels[0].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.singleTextSize);
                    dataValues[1].setTextSize(TypedValue.COMPLEX_UNIT_PX, this.singleTextSize);
                    dataLabels[0].setText(baseSection1.getString("displayName"));
                    dataLabels[1].setText(null);
                    dataValues[0].setText(null);
                    dataValues[1].setGravity(Gravity.RIGHT);
                    dataValues[1].setText(AppSession.getInstance().formatDepth(baseSection1.getString("value")));
                }
            }
        }
    }
}
