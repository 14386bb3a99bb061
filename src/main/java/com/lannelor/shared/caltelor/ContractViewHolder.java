/*
 * Holds one contract row with a left and a right pair of month and description texts, and reports
 * a tap anywhere on the row as the row's adapter position. The text views are found once in the
 * constructor and exposed through accessors for the adapter to fill.
 */
package com.lannelor.shared.caltelor;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;

import utils.S;

public class ContractViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView     m_leftDescText;
    public TextView     m_leftMonthText;
    public TextView     m_rightDescText;
    public TextView     m_rightMonthText;
    public IContractClickListener m_listener;

    /**
     * Single callback with the adapter position of the tapped row.
     */
    public interface IContractClickListener {
        void onContractClick(int position);
    }

    public ContractViewHolder(RelativeLayout itemView, IContractClickListener listener) {
        super(itemView);
        m_leftMonthText = (TextView)itemView.findViewById(R.id.leftMonthText);
        m_rightMonthText = (TextView)itemView.findViewById(R.id.rightMonthText);
        m_leftDescText = (TextView)itemView.findViewById(R.id.leftDescText);
        m_rightDescText = (TextView)itemView.findViewById(R.id.rightDescText);
        m_listener = listener;
        itemView.setOnClickListener(this);
    }

    public TextView leftDescText() {
        return m_leftDescText;
    }

    public TextView leftMonthText() {
        return m_leftMonthText;
    }

    public TextView rightDescText() {
        return m_rightDescText;
    }

    public TextView rightMonthText() {
        return m_rightMonthText;
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition gives NO_POSITION for a holder not yet bound or whose item is being
        // removed; such taps are only logged, so the listener never sees an invalid index.
        int adapterPos = getAdapterPosition();
        if (adapterPos != RecyclerView.NO_POSITION) {
            m_listener.onContractClick(adapterPos);
        } else {
            S.warning("Contract was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }
}
