/*
 * Holds the views of one back-month column and turns a tap anywhere on the row into a position
 * callback. Views are looked up once in the constructor, and the accessors hand them to the
 * adapter for binding.
 */
package com.lannelor.shared.caltelor;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;

import utils.S;

public class BackMonthViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView     m_monthView;
    public TextView     m_dayView;
    public TextView     m_descView;
    public View         m_downLine;
    public IBackMonthClickListener m_listener;

    /**
     * Implemented by BackMonthAdapter, which forwards the position onward.
     */
    public interface IBackMonthClickListener {
        void onBackMonthClick(int position);
    }

    public BackMonthViewHolder(RelativeLayout itemView, IBackMonthClickListener listener) {
        super(itemView);
        m_monthView = (TextView)itemView.findViewById(R.id.monthText);
        m_dayView = (TextView)itemView.findViewById(R.id.dayText);
        m_descView = (TextView)itemView.findViewById(R.id.descText);
        m_downLine = itemView.findViewById(R.id.downLine);
        itemView.setOnClickListener(this);
        m_listener = listener;
    }

    public TextView monthView() {
        return m_monthView;
    }

    public TextView dayView() {
        return m_dayView;
    }

    public TextView descView() {
        return m_descView;
    }

    public View downLine() {
        return m_downLine;
    }

    @Override
    public void onClick(View view) {
        // The position is NO_POSITION while the holder is unbound or its item awaits removal or a
        // layout update; such taps are logged and dropped rather than reported with an invalid
        // index.
        int adapterPos = getAdapterPosition();
        if (adapterPos != RecyclerView.NO_POSITION) {
            m_listener.onBackMonthClick(adapterPos);
        } else {
            S.warning("BackMonth was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }
}
