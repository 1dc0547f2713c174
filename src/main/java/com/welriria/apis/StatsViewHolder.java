/*
 * Binds one of two row layouts, chosen by which constructor ran and kept in mode. Mode 0 builds a
 * track summary cell for a TrackViewController: four slots, each with icon, label, primary and
 * secondary text, filled from the layout dictionary's keys list and the device registry's season
 * stats. Mode 1 wraps a given view and shows one forecast day from the app session; there the view
 * fields are single views rather than arrays, and controllerOrMaxView holds the max temperature
 * text. The Object-typed fields let the same members hold either shape, and each bind branch casts
 * them to the shape its mode implies.
 */
package com.welriria.apis;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import app.core2.AppSession;
import app.core2.AppUtils;
import app.core2.DeviceRegistry;
import app.core2.MainApplication;
import app.core2.SeasonStats;
import plist.Dictionary;
import plist.DictionaryList;

public final class StatsViewHolder extends BaseRowHolder
{
    public final int mode;

    /**
     * Holds the controller in mode 0 and the max-temperature TextView in mode 1.
     */
    public Object controllerOrMaxView;
    public TextView titleText;
    public Object labelViews;
    public Object iconViews;
    public Object primaryValues;
    public Object secondaryValues;
    public Object hideViews;

    public StatsViewHolder(TrackViewController controller)
    {
        // Inflated against the list without attaching, as RecyclerView rows must be.
        super(controller, controller.vInflater.inflate(R.layout.track_summary_cell, controller.recyclerView, false));
        mode = 0;

        controllerOrMaxView       = controller;
        View view    = itemView;

        // Each array has four slots, one per stat column in the cell, so bind can fill at most
        // four stats.
        iconViews = new ImageView[4];
        labelViews = new TextView[4];
        hideViews = new TextView[4];
        primaryValues = new TextView[4];
        secondaryValues = new TextView[4];

        ImageView[] icons = (ImageView[]) iconViews;
        TextView[] labels = (TextView[])labelViews;
        TextView[ ]hide = (TextView[]) hideViews;


        RelativeLayout[] statCells = new RelativeLayout[8];
        statCells[0] = (RelativeLayout) view.findViewById(R.id.stat_icon_cell_0);
        statCells[1] = (RelativeLayout) view.findViewById(R.id.stat_icon_cell_1);
        statCells[2] = (RelativeLayout) view.findViewById(R.id.stat_icon_cell_2);
        statCells[3] = (RelativeLayout) view.findViewById(R.id.stat_icon_cell_3);
        statCells[4] = (RelativeLayout) view.findViewById(R.id.stat_text_cell_0);
        statCells[5] = (RelativeLayout) view.findViewById(R.id.stat_text_cell_1);
        statCells[6] = (RelativeLayout) view.findViewById(R.id.stat_text_cell_2);
        statCells[7] = (RelativeLayout) view.findViewById(R.id.stat_text_cell_3);

        titleText = (TextView)view.findViewById(R.id.title_text);
        icons[0] = (ImageView)view.findViewById(R.id.icon_0);
        icons[1] = (ImageView)view.findViewById(R.id.icon_1);
        icons[2] = (ImageView)view.findViewById(R.id.icon_2);
        icons[3] = (ImageView)view.findViewById(R.id.icon_3);

        labels[0] = (TextView)view.findViewById(R.id.label_0);
        labels[1] = (TextView)view.findViewById(R.id.label_1);
        labels[2] = (TextView)view.findViewById(R.id.label_2);
        labels[3] = (TextView)view.findViewById(R.id.label_3);

        hide[0] = (TextView)view.findViewById(R.id.hide_0);
        hide[1] = (TextView)view.findViewById(R.id.hide_1);
        hide[2] = (TextView)view.findViewById(R.id.hide_2);
        hide[3] = (TextView)view.findViewById(R.id.hide_3);

        ((TextView[])primaryValues)[0] = (TextView)view.findViewById(R.id.primary_0);
        ((TextView[])primaryValues)[1] = (TextView)view.findViewById(R.id.primary_1);
        ((TextView[])primaryValues)[2] = (TextView)view.findViewById(R.id.primary_2);
        ((TextView[])primaryValues)[3] = (TextView)view.findViewById(R.id.primary_3);

        ((TextView[])secondaryValues)[0] = (TextView)view.findViewById(R.id.secondary_0);
        ((TextView[])secondaryValues)[1] = (TextView)view.findViewById(R.id.secondary_1);
        ((TextView[])secondaryValues)[2] = (TextView)view.findViewById(R.id.secondary_2);
        ((TextView[])secondaryValues)[3] = (TextView)view.findViewById(R.id.secondary_3);

        view.setEnabled(false);
    }

    /**
     * Mode 1 assigns no view fields here; its bind branch expects each to hold a single view.
     */
    public StatsViewHolder(SectionedListController controller, View view)
    {
        super(controller, view);
        mode = 1;
    }

    @Override
    public final void bind(final IndexPath indexPath)
    {
        switch(mode) {
            case 0:
                TrackViewController controller = (TrackViewController) controllerOrMaxView;
                TextView labels[] = (TextView[]) labelViews;
                TextView secondaries[] = (TextView[]) secondaryValues;
                TextView primaries[] = (TextView[]) primaryValues;

                Dictionary layout = TrackViewController.getDictionaryForSectionRow(controller, indexPath);
                DeviceRegistry registry = DeviceRegistry.getInstance();
                SeasonStats summaryStats = registry.seasonStats;

                DictionaryList stats = layout.getList("keys");
                Dictionary statData;
                String category = DeviceRegistry.summaryPeriodName();
                String bestDate;
                // Periods whose name starts with All show the year in best dates, for example Mar
                // 3 2023.
                SimpleDateFormat dateFormat = new SimpleDateFormat(category.startsWith("All") ? "MMM d y" : "MMM d");
                String statName;
                String bestText;
                int textColor;


                // A layout-specific accentColor overrides the default blue tint.
                if (layout.map.containsKey("accentColor"))
                    textColor = AppUtils.parseColor(layout.getString("accentColor"));
                else
                    textColor = MainApplication.instance.getColor(R.color.stw_blue);

                titleText.setText(category + " Summary");
                // statsCount must not exceed 4, the size of the view arrays.
                for (int i = 0, statsCount = stats.items.size(); i < statsCount; i++) {
                    statData = (Dictionary) stats.get(i);

                    ((ImageView[]) iconViews)[i].setImageDrawable(MainApplication.getDrawableByName(statData.getString("image")));

                    // Rows are recycled, so best text, visibility and tint are reset on every pass
                    // before hideBest hides the best value.
                    bestText = null;
                    bestDate = null;
                    ((TextView[]) hideViews)[i].setVisibility(View.VISIBLE);
                    ((TextView[])secondaryValues)[i].setVisibility(View.VISIBLE);
                    if (statData.getBoolean("hideBest")) {
                        ((TextView[]) hideViews)[i].setVisibility(View.GONE);
                        ((TextView[])secondaryValues)[i].setVisibility(View.GONE);
                    }

                    // tint the value views with the accent color
                    primaries[i].setTextColor(textColor);
                    secondaries[i].setTextColor(textColor);

                    // Unknown types leave the label and primary text as they were; days has no
                    // best value, so its secondary text is cleared.
                    statName = statData.getString("type");
                    if (statName.equals("days")) {
                        labels[i].setText("Days");
                        primaries[i].setText(String.format("%d", summaryStats.totalDays));
                    } else if (statName.equals("vertical")) {
                        labels[i].setText("Vertical");
                        primaries[i].setText(AppUtils.formatHeight(summaryStats.totalVertical, true));
                        if (summaryStats.bestVerticalDate != null) {
                            bestText = AppUtils.formatHeight(summaryStats.bestVertical, true);
                            bestDate = dateFormat.format(summaryStats.bestVerticalDate);
                        }
                    } else if (statName.equals("runs")) {
                        labels[i].setText("Lifts/Runs");
                        primaries[i].setText(String.format("%d", summaryStats.totalRuns));
                        if (summaryStats.bestRunsDate != null) {
                            bestText = "" + summaryStats.bestRuns;
                            bestDate = dateFormat.format(summaryStats.bestRunsDate);
                        }
                    } else if (statName.equals("distance")) {
                        labels[i].setText("Distance");
                        // Distance is divided by 1000 before formatting, for example 12500 becomes
                        // 12.5.
                        primaries[i].setText(AppUtils.formatDistance(summaryStats.totalDistance / 1000.0F, true));
                        if (summaryStats.bestDistanceDate != null) {
                            bestText = AppUtils.formatDistance(summaryStats.bestDistance / 1000.0F, true);
                            bestDate = dateFormat.format(summaryStats.bestDistanceDate);
                        }
                    }

                    // The best line reads as value on date; without a best date the line is
                    // cleared.
                    if (bestText != null)
                        secondaries[i].setText(bestText + " on " + bestDate);
                    else
                        secondaries[i].setText(null);
                }
                break;
            default:
                AppSession session = AppSession.getInstance();
                // Rows past the end of the forecast list are left as they are.
                if (session.forecasts.items.size() > indexPath.row) {
                    Dictionary dayData = session.forecasts.getDictionary(indexPath.row);
                    // Icons are optional: a null array or a null entry leaves the previous image.
                    if (session.forecastIcons != null) {
                        Drawable icon = session.forecastIcons[indexPath.row];
                        if (icon != null)
                            ((ImageView) iconViews).setImageDrawable(icon);
                    }
                    ((TextView) hideViews).setText("Min:");
                    ((TextView) secondaryValues).setText("Max:");

                    if (dayData != null) {
                        titleText.setText(dayData.getString("dayName"));
                        ((TextView) labelViews).setText(dayData.getString("summary"));
                        // Decimals show unless the hideForecastDecimal setting is on.
                        boolean showDecimals = !session.settings.getBoolean("hideForecastDecimal");

                        ((TextView) primaryValues).setText(session.formatTemperature(dayData.getString("min"), showDecimals));
                        ((TextView) controllerOrMaxView).setText(session.formatTemperature(dayData.getString("max"), showDecimals));
                    }
                }
        }
    }
}
