/*
 * Feeds a RecyclerView with back-month columns: each row is inflated from a layout and bound from
 * the BackMonthData at its position, showing month, day, description and an underline while
 * selected. The adapter is itself the click listener handed to every holder, so a tap goes from
 * holder to adapter to the outer listener with the row position.
 */
package com.lannelor.shared.caltelor;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.List;

import utils.DateFormatHelper;

public class BackMonthAdapter extends RecyclerView.Adapter<BackMonthViewHolder> implements BackMonthViewHolder.IBackMonthClickListener {

    /**
     * Raw list; every element must be a BackMonthData or binding throws ClassCastException.
     */
    public List m_dataset;
    public final BackMonthViewHolder.IBackMonthClickListener m_listener;

    public BackMonthAdapter(List dataset, BackMonthViewHolder.IBackMonthClickListener listener) {
        m_dataset = dataset;
        m_listener = listener;

    }
 // Create new views (invoked by the layout manager)
    @Override
    public BackMonthViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(parent.getContext()).
                inflate(R.layout.futures_spread_backmonth_column, parent, false);

        return new BackMonthViewHolder(layout, this);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return m_dataset.size();
    }

    @Override
    public void onBindViewHolder(BackMonthViewHolder holder, int position) {
        // Both date lines come from the same Date, formatted two ways; the underline is visible
        // only for the selected item.
        holder.monthView().setText(DateFormatHelper.MMM_FORMAT.format(((BackMonthData)m_dataset.get(position)).month()).toUpperCase());
        holder.dayView().setText(DateFormatHelper. DD_FORMAT.format(((BackMonthData)m_dataset.get(position)).month()));
        holder.descView().setText(((BackMonthData)m_dataset.get(position)).desc());
        BaseUIUtil.visibleOrGone(holder.downLine(), ((BackMonthData)m_dataset.get(position)).selected());
    }

    @Override
    public void onBackMonthClick(int position) {
        m_listener.onBackMonthClick(position);
    }

    /**
     * Swaps the list reference without notifying, so the caller must notify the adapter for rows
     * to redraw.
     */
    public void dataset(List dataset) {
        m_dataset = dataset;
    }
}
