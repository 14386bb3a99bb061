/*
 * Base list adapter for a table. Rows are kept in a raw list of `BaseTableRow`, alongside a list
 * of `Column`. `getView` inflates the row layout only when no recycled view is given. It builds
 * one view holder per column (plus an optional expander holder), caches them in the view's tag,
 * switches the content, placeholder and expander views for the row, then updates every holder.
 * `adjustHeaders` sizes header text views by column weight percentages and merges spanning
 * headers. Row expansion is delegated to the `TableExpandLogic` returned by `initExpandLogic`.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.columnchooser.WebAppColumn;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.ArrayList;
import java.util.Collections;

import ui.table.IExpanderDataProvider;

import utils.S;

/**
 * An {@link BaseAdapter} used by the table.
 */
public abstract class TableAdapter extends BaseAdapter {
    public final IBaseTableAdapterContext m_context;
    public final LayoutInflater m_inflater;
    public ArrayList m_rows;
    public ArrayList m_columns;
    public final int m_resource;
    public final TableExpandLogic m_expandLogic;
    /**
     * Posted by `notifyChange` through `runOnUiThread`.
     */
    public Runnable CHANGE_NOTIFIER = new Runnable() {
        @Override
        public void run() {
            TableAdapter.this.notifyDataSetChanged(); }};
    public Runnable INVALIDATE_NOTIFIER = new Runnable() {
        @Override
        public void run() {
            TableAdapter.this.notifyDataSetInvalidated(); }};

    //resource is the row layout resource id, initSize is the initial capacity of the rows list.
    public TableAdapter(IBaseTableAdapterContext ctx, int resource, int initSize, Column... columns) {
        m_context = ctx;
        // A non-positive initial size falls back to a capacity of 12.
        m_rows = new ArrayList(((initSize <= 0) ? 12 : initSize));
        m_resource = resource;
        m_inflater = (LayoutInflater)ctx.activity().
            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Called from the constructor, so a subclass override runs before the subclass's own
        // fields are initialized.
        m_expandLogic = initExpandLogic();
        setColumns(columns); }
    public TableAdapter(Activity activity, int resource, int initSize, Column... columns) {
        this((IBaseTableAdapterContext)new IBaseTableAdapterContext.ActivityBaseTableAdapterContext(activity),
            resource, initSize, columns); }

    public Activity activity() {
        return m_context.activity(); }
    public void setColumns(Column... columns) {
        // Replaces the column list. Holders already cached on recycled row views keep the columns
        // they were built with.
        m_columns = new ArrayList(columns.length);
        Collections.addAll(m_columns, columns); }
    @Override public int getCount() {
        return m_rows.size(); }
    @Override public BaseTableRow getItem(int position) {
        return (BaseTableRow)m_rows.get(position); }
    public BaseTableRow getRowItem(int position) {
        return (BaseTableRow)m_rows.get(position); }

    @Override public void notifyDataSetInvalidated() {
        BaseUIUtil.checkUiThread();
        super.notifyDataSetInvalidated(); }

    @Override public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows shift.
        return position; }
    public ArrayList createViewHolder(View view, BaseTableRow row) {
        // Holder order is column order, with the expander holder, when present, appended last.
        final ArrayList holder = new ArrayList(m_columns.size());
        boolean hasTwoRowColumn = WebAppColumn.hasTwoRowColumn(m_columns);
        for (Column column : (ArrayList<Column>)m_columns) {
            holder.add(column.createColumnViewHolder(view, hasTwoRowColumn)); }
        if (m_expandLogic != null) {
            final ViewHolder expanderViewHolder = m_expandLogic.createExpanderViewHolder(view, row);
            if (expanderViewHolder != null) {
                holder.add(expanderViewHolder); }}
        return holder; }
    public void bindViewHolder(BaseTableRow row, ArrayList holder) {
        for (ViewHolder itemViewHolder : (ArrayList<ViewHolder>)holder) {
            itemViewHolder.update(row); }}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList holder = null;
        final BaseTableRow row = (BaseTableRow)m_rows.get(position);
        if (convertView == null) {
            convertView = m_inflater.inflate(m_resource, parent, false);
            holder = createViewHolder(convertView, row);
            convertView.setTag(holder); }
        else {
            // A recycled view's tag is taken to be a holder list built by `createViewHolder`.
            holder = (ArrayList)convertView.getTag(); }
        final boolean auxiliary = row.auxiliary();
        final View contentView = convertView.findViewById(R.id.CONTENT);
        if (contentView != null) {
            // The CONTENT view is shown only for non-auxiliary rows, and FAKE_ROW only for
            // auxiliary ones.
            BaseUIUtil.visibleOrInvisible(contentView, !auxiliary); }
        final View fakeRowView = convertView.findViewById(R.id.FAKE_ROW);
        if (fakeRowView != null) {
            BaseUIUtil.visibleOrInvisible(fakeRowView, auxiliary); }
        if (TableExpandLogic.isNotNull(m_expandLogic)) {
            final View expanderView = convertView.findViewById(R.id.EXPANDER);
            if (expanderView != null) {
                // The expander view is shown only while the row is expanded.
                BaseUIUtil.visibleOrGone(expanderView, row.expanded()); }}
        bindViewHolder(row, holder);
        return convertView; }

    public void notifyChange() {
        // `runOnUiThread` runs the notifier at once on the UI thread, and posts it otherwise.
        activity().runOnUiThread(CHANGE_NOTIFIER); }
    public void notifyInvalidate() {
        BaseUIUtil.checkUiThread();
        activity().runOnUiThread(INVALIDATE_NOTIFIER); }

    public void adjustHeaders() {
        adjustHeaders(BaseUIUtil.getScreenWidth(m_context.activity())); }
    public void adjustHeaders(int availableWidth) {
        // A non-positive width leaves every header untouched.
        if (availableWidth <= 0) { return; }
        ViewGroup.LayoutParams firstSpannedLayoutParams = null;
        int span = 0;
        for (Column column : (ArrayList<Column>)m_columns) {
            final int id = column.resourceId();
            // An id of -1 means the column has no header view.
            if (id == -1) { continue; }
            final String text = column.title();
            final TextView textView = (TextView)m_context.findViewById(id);
            if (textView == null) {
                S.log("unable to find header for " + text); }
            else {
                textView.setText(text);
                if (column.switchable()) {
                    if (column.respectHeaderWeight()) {
                        final int minWidth = (column.weight() * availableWidth) / 100;
                        textView.setMinimumWidth(minWidth); }
                    // Switchable columns get at most a minimum width and skip width, span and
                    // gravity handling.
                    continue; }
                final ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
                // Weight is a percentage of the available width; weight 25 on 1080 gives 270.
                final int width = (column.weight() * availableWidth) / 100;
                if ((firstSpannedLayoutParams != null) && (span > 0)) {
                    layoutParams.width = 0;
                    // A following header gives up its width to the first spanned header. Example:
                    // weights 20, 15, 15 on 1000 with span 3 gives the first header 200 + 150 +
                    // 150 = 500 and the other two 0.
                    firstSpannedLayoutParams.width += width;
                    if (--span < 1) {
                        firstSpannedLayoutParams = null; }}
                else {
                    layoutParams.width = width;
                    if (column instanceof Column.ISpanColumnHeader) {
                        // The spanning header absorbs the next `span() - 1` non-switchable
                        // headers.
                        span = ((Column.ISpanColumnHeader)column).span() - 1;
                        firstSpannedLayoutParams = layoutParams; }}
                textView.setGravity(column.align()); }}}
    public TableExpandLogic initExpandLogic() {
        return TableExpandLogic.NULL; }
    /**
     * Row expansion calls all go to the expand logic, which is given the live row list.
     */
    public void collapseAll() {
        m_expandLogic.collapseAll(m_rows); }
    public void expandRow(int position) {
        m_expandLogic.expandRow(position, m_rows); }
    public void onExpandedRowDataUpdate(IExpanderDataProvider provider) {
        m_expandLogic.onExpandedRowDataUpdate(provider, m_rows, m_context); }
    public BaseTableRow getExpandedRow() {
        return m_expandLogic.getExpandedRow(m_rows); }
    public ArrayList rows() {
        return m_rows; }
}
