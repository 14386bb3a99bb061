package com.lannelor.shared.ui.table;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over a list of rows that the user may reorder; subclasses make the row views (getView).
 */
public abstract class RowAdapter<RowType> extends BaseAdapter {

    public final ArrayList<RowType> m_rows;

    public RowAdapter(ArrayList<RowType> rows) {
        m_rows = rows;
    }

    /**
     * Moves the item at from to index to; an index past the end moves it to the end.
     */
    public static void moveItem(List list, int from, int to) {
        Object item = list.remove(from);
        list.add(Math.min(to, list.size()), item);
    }

    public ArrayList<RowType> rows() {
        return m_rows;
    }

    @Override
    public int getCount() {
        return m_rows.size();
    }

    @Override
    public RowType getItem(int position) {
        return getRow(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public RowType getRow(int position) {
        return m_rows.get(position);
    }

    public RowType rowAt(int position) {
        return getRow(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void notifyRowsMoved() {
        notifyDataSetChanged();
    }
}
