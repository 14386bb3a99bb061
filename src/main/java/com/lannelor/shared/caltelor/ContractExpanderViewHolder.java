/*
 * Holds the "more options" row shown among contracts: a layout, its text and a chevron. Only the
 * inner options layout takes clicks, not the whole row, and each tap is reported with the adapter
 * position and the holder's current expander flag.
 */
package com.lannelor.shared.caltelor;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.ChevronView;

import utils.S;

public class ContractExpanderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public LinearLayout                m_moreOptsLayout;
    public TextView                    m_moreOptsText;
    public ChevronView                 m_moreOptsArrow;
    /**
     * Starts true; because holders are recycled, the binding code should set it on every bind, or
     * a row can report the role of a previous item.
     */
    public boolean                     m_isExpander;
    public IContractExpanderClickListener m_listener;

    public interface IContractExpanderClickListener {
        /**
         * isExpander tells the listener which of the two roles the tapped row had.
         */
        void onContractExpanderClick(int position, boolean isExpander);
    }

    public ContractExpanderViewHolder(RelativeLayout itemView, IContractExpanderClickListener listener) {
        super(itemView);
        m_moreOptsLayout = (LinearLayout) itemView.findViewById(R.id.moreLayout);
        m_moreOptsText = (TextView) itemView.findViewById(R.id.moreOptsText);
        m_isExpander = true;
        m_moreOptsArrow = (ChevronView)itemView.findViewById(R.id.moreImage);
        m_listener = listener;
        m_moreOptsLayout.setOnClickListener(this);
    }

    public ChevronView moreOptsArrow() {
        return m_moreOptsArrow;
    }

    public void isExpander(boolean isExpander) {
        m_isExpander = isExpander;
    }

    @Override
    public void onClick(View view) {
        // Taps without a valid adapter position are logged and dropped.
        int adapterPos = getAdapterPosition();
        if (adapterPos != RecyclerView.NO_POSITION) {
            m_listener.onContractExpanderClick(adapterPos, m_isExpander);
        } else {
            S.warning("ContractExpander was clicked, however it hasn't got posotion yet. Click while UI is in state could cause this.");
        }
    }

    public LinearLayout moreOptsLayout() {
        return m_moreOptsLayout;
    }

    public TextView moreOptsText() {
        return m_moreOptsText;
    }
}
