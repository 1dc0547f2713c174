/*
 * Binds one recycler row in one of two modes, chosen by the constructor used and stored in kind.
 * The event-row mode inflates item_events for an EventViewController and fills it with an event's
 * title, date and image. The text-set mode fills up to four label and value cells from one entry
 * of the session's textSets conditions. bind switches on kind, and the fields typed Object hold
 * single views or arrays depending on that mode.
 */
package com.welriria.apis;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.core2.AppSession;
import app.core2.RefreshScheduler;
import plist.Dictionary;
import plist.DictionaryList;

public final class ConditionsTextHolder extends BaseRowHolder {
    // 0 binds an event row, 1 binds a text set of up to four items
    public final int kind;

    public TextView titleView;
    /**
     * Typed Object because its content depends on kind: an ImageView for event rows, and an array
     * of TextView name labels for text sets.
     */
    public Object firstView;
    /**
     * The subtitle TextView for event rows, and an array of TextView value labels for text sets.
     */
    public Object secondView;

    /**
     * An EventViewController for event rows; the text-set branch reads it as an array of
     * RelativeLayout cells.
     */
    public Object source;

    public ConditionsTextHolder(EventViewController source) {
        // Inflated with attachToRoot false because the RecyclerView attaches row views itself.
        super(source, source.vInflater.inflate(R.layout.item_events, source.recyclerView, false));

        kind = 0;
        this.source = source;

        View view = itemView;

        firstView = view.findViewById(R.id.imageView);
        titleView = view.findViewById(R.id.first_text);
        secondView = view.findViewById(R.id.second_text);
    }

    /**
     * Sets only kind; source, titleView and both view arrays must hold the text-set views, with at
     * least four cells, before bind runs.
     */
    public ConditionsTextHolder(SectionedListController source, View view) {
        super(source, view);

        kind = 1;
    }

    @Override
    public final void bind(IndexPath indexPath) {
        switch (kind) {
            case 0:
                TextView subtitleView = (TextView) secondView;
                TextView titleView = this.titleView;

                EventViewController source = (EventViewController) this.source;
                Dictionary dict = source.dictionaryForSectionRow(indexPath);

                // When titleFirst is true, the title goes on the top line and the date below; when
                // false, the two swap places.
                if (RefreshScheduler.getInstance().settings.getBoolean("titleFirst")) {
                    titleView.setText(dict.getString("eventTitle"));
                    subtitleView.setText(dict.getString("eventDisplayDate"));
                }
                else {
                    titleView.setText(dict.getString("eventDisplayDate"));
                    subtitleView.setText(dict.getString("eventTitle"));
                }

                ImageView imageView = (ImageView) firstView;

                IndexPath loadSet = new IndexPath(indexPath);
                Bitmap bitmap = RefreshScheduler.getInstance().loadImage(dict.getString("eventImageURL"), 0, loadSet);

                imageView.setImageBitmap(bitmap);
                break;

            default:
                RelativeLayout[] cells = (RelativeLayout[]) this.source;

                titleView = this.titleView;

                AppSession session = AppSession.getInstance();
                DictionaryList textSets = session.conditions.getList("textSets");

                // indexPath.row selects the text set, so it must be below the size of textSets.
                Dictionary textSet = (Dictionary) textSets.get(indexPath.row);
                DictionaryList items = textSet.getList("items");
                String title = textSet.getDictionary("title").getString("value");

                // A missing title uses GONE rather than INVISIBLE, so the header leaves no empty
                // gap.
                if (title != null) {
                    titleView.setText(title);
                    titleView.setVisibility(View.VISIBLE);
                } else
                    titleView.setVisibility(View.GONE);

                // The slot count is fixed at four. With two items, cells 0 and 1 show name and
                // value while cells 2 and 3 are hidden. Items past the fourth are never shown.
                final int itemCount = 4;

                for (int ni = 0; ni < itemCount; ni++) {
                    if (ni < items.items.size()) {
                        Dictionary item = items.getDictionary(ni);

                        cells[ni].setVisibility(View.VISIBLE);
                        ((TextView[]) firstView)[ni].setText(item.getString("displayName"));
                        ((TextView[]) secondView)[ni].setText(item.getString("value"));
                    } else
                        cells[ni].setVisibility(View.GONE);
                }
                break;
        }
    }
}
