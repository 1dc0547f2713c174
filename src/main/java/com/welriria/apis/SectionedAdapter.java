/*
 * Flattens a SectionedListController's sections into one RecyclerView position list. That list
 * holds an optional table header at position 0, then for each section an optional header row, its
 * data rows and an optional footer row. rowAt maps a position to an IndexPath. rowToPosition maps
 * a section and row back. A negative row in that path marks one of the controller's special row
 * kinds, and it also serves as the view type. recomputeCounts must run again whenever the
 * controller's sections or switches change, because both mappings read its cached sizes.
 */
package com.welriria.apis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class SectionedAdapter extends RecyclerView.Adapter {

    public final SectionedListController source;
    /**
     * rowAt writes into and returns this one instance, so a path it returns holds only until the
     * next call.
     */
    public final IndexPath cursor = new IndexPath();
    /**
     * Sum of leadingCount and, for every section, its rows plus headerRows plus footerRows.
     */
    public int totalCount;
    public Integer[] sectionSizes;
    /**
     * 1 when the table header is on, else 0; headerRows and footerRows are likewise 0 or 1.
     */
    public int leadingCount;
    public int footerRows;
    public int headerRows;

    /**
     * Counts are computed before the first notify so getItemCount has a valid total from the
     * start.
     */
    public SectionedAdapter(SectionedListController source) {
        this.source = source;
        recomputeCounts();
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return totalCount;
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public int getItemViewType(int position) {
        IndexPath ip = rowAt(position);

        // Data rows take their view type from the controller; special rows use their negative row
        // code directly, so each code maps to one holder kind.
        if (ip.row >= 0) {
            return source.viewTypeAt(ip);
        }

        return ip.row;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((BaseRowHolder) holder).bind(rowAt(position));
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Non-negative types come from the controller. Negative types not below USERBASEHEADER are
        // custom headers the controller builds. The rest are matched against the fixed header,
        // footer and table-header codes, and an unknown one yields null.
        if (viewType >= 0) {
            holder = source.holderForType(viewType);
        }
        else {
            if (viewType >= SectionedListController.USERBASEHEADER) {
                holder = source.headerForType(viewType);
            }
            else if (viewType == SectionedListController.DEFAULTSECTIONHEADER) {
                int viewId;
                // The header layout depends on whether the controller is grouped.
                if (source.isGrouped) viewId = R.layout.header_cell;
                else viewId = R.layout.grouped_header;
                View view = source.vInflater.inflate(viewId, source.recyclerView, false);
                holder = new TextRowHolder(this, (TextView) view, 1);
            }
            else if (viewType == SectionedListController.EMPTYSECTIONHEADER) {
                // Empty headers and footers share one layout but are built with different last
                // arguments, matching their non-empty header and footer counterparts.
                View view = source.vInflater.inflate(R.layout.invisible_cell8, source.recyclerView, false);
                holder = new TextRowHolder(this, (TextView) view, 1);
            }
            else if (viewType == SectionedListController.SECTIONFOOTER) {
                int viewId;
                if (source.isGrouped) viewId = R.layout.footer_cell;
                else viewId = R.layout.footer_cell0;
                View view = source.vInflater.inflate(viewId, source.recyclerView, false);
                holder = new TextRowHolder(this, (TextView) view, 0);
            }
            else if (viewType == SectionedListController.EMPTYSECTIONFOOTER) {
                View view = source.vInflater.inflate(R.layout.invisible_cell8, source.recyclerView, false);
                holder = new TextRowHolder(this, (TextView) view, 0);
            }
            else if (viewType == SectionedListController.TABLEHEADER) {
                holder = new ListRowHolder(this);
            }
            else {
                holder = null;
            }
        }
        return holder;
    }

    /**
     * With the table header, headers and footers all on and sections of 2 and 3 rows, the total is
     * 1 + (2+1+1) + (3+1+1) = 10.
     */
    public final void recomputeCounts() {
        leadingCount = 0;
        if (SectionedListController.getTableHeaderEnabled(source)) leadingCount++;
        headerRows = 0;
        if (SectionedListController.getHeadersEnabled(source)) headerRows = 1;
        footerRows = 0;
        if (SectionedListController.getFootersEnabled(source)) footerRows = 1;
        totalCount = leadingCount;
        // Sizes are cached per section; rowAt and rowToPosition read only this array, not the
        // controller.
        sectionSizes = new Integer[source.numberOfSections()];
        for(int i=0; i < sectionSizes.length; i++){
            sectionSizes[i] = source.numberOfRowsInSection(i);
            totalCount += sectionSizes[i] + headerRows + footerRows;
        }
    }

    /**
     * In the 10-row example, section 1 row 0 starts at index 2, skips section 0's 2 rows, footer
     * and the next header to reach 6. A negative row returns the position just before the
     * section's first row, which is its header when headers are on. Throws when the row is past
     * the section's end or the section does not exist.
     */
    public final int rowToPosition(IndexPath which) {
        int index = leadingCount + headerRows;
        for(int j=0; j < sectionSizes.length; j++){
            int count = sectionSizes[j];
            if(j == which.section){
                if(which.row < 0){
                    return index - 1;
                }else if(count > which.row){
                    return index + which.row;
                }
                throw new ArrayIndexOutOfBoundsException(index);
            }else{
                index += count + footerRows + headerRows;
            }
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Walks sections in order, checking header, then data rows, then footer against the position.
     * In the 10-row example, position 4 passes the header at 1 and rows 2 to 3, and lands on
     * section 0's footer.
     */
    public final IndexPath rowAt(int findPosition) {
        int position = 0;
        // Resets the shared cursor to section 0 before the walk.
        cursor.section = position;
        if (findPosition == 0 && leadingCount > 0) {
            cursor.row = SectionedListController.TABLEHEADER;
            return cursor;
        }
        int index = leadingCount;
        while (cursor.section < sectionSizes.length){
            if(headerRows > 0){
                if(index == findPosition){
                    int rowType = source.headerTypeForSection(cursor.section);
                    if(rowType == SectionedListController.AUTOMATICHEADER){
                        String title = source.titleForHeaderInSection(cursor.section);
                        // A null title always gives the empty header. So does an empty title on
                        // section 0 when showFirstHeader is off. Any other title gives the default
                        // header.
                        if(title != null && (cursor.section != 0 || source.showFirstHeader || title.length() != 0)){
                            cursor.row = SectionedListController.DEFAULTSECTIONHEADER;
                        }else{
                            cursor.row = SectionedListController.EMPTYSECTIONHEADER;
                        }
                    }else{
                        cursor.row = rowType;
                    }
                    return cursor;
                }else{
                    index += headerRows;
                }
            }
            if (sectionSizes[cursor.section] + index > findPosition) {
                cursor.row = findPosition - index;
                return cursor;
            }
            index += sectionSizes[cursor.section];
            if(footerRows > 0){
                if(index == findPosition){
                    String title = source.titleForFooterInSection(cursor.section);
                    // Sections with no footer title get the empty footer row instead of the text
                    // footer.
                    if(title == null){
                        cursor.row = SectionedListController.EMPTYSECTIONFOOTER;
                    }else{
                        cursor.row = SectionedListController.SECTIONFOOTER;
                    }
                    return cursor;
                }else{
                    index += footerRows;
                }
            }
            cursor.section ++;
        }
        // Reached only when the position is at or beyond the total count.
        throw new ArrayIndexOutOfBoundsException(index);
    }
}
