/*
 * Shows the lines of a P&L computation response in a RecyclerView, choosing one of three row
 * layouts for each line. pnlComputationDataLines replaces the whole list with wrapped lines and
 * refreshes the view. getItemViewType maps each wrapped line to a type code, and
 * onCreateViewHolder turns that code into the matching holder. Binding hands the raw data line to
 * the holder, which sets the label from name(); only default rows also fill in the value.
 */
package com.lannelor.activity.contractdetails2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.PnlComputationResponse;

import java.util.ArrayList;
import java.util.List;

public class PnlComputationAdapter extends RecyclerView.Adapter<PnlComputationAdapter.BasePnlComputationViewHolder> {
    public final List<DataLineWrapper> m_pnlComputationDataLines = new ArrayList<>();
    public final LayoutInflater m_layoutInflater;

    public PnlComputationAdapter(Context context) {
        m_layoutInflater = LayoutInflater.from(context);
    }

    /**
     * The checks run in a fixed order: header, then warning, then default or list item. A line
     * flagged as both header and warning therefore gets type 0. A line with none of the four flags
     * gets -1, and onCreateViewHolder rejects that with IllegalArgumentException.
     */
    @Override
    public int getItemViewType(int position) {
        DataLineWrapper pnlComputationDataLine = m_pnlComputationDataLines.get(position);
        if (pnlComputationDataLine.isHeader()) {
            return 0;
        }
        if (pnlComputationDataLine.isWarning()) {
            return 1;
        }
        // List items and default items share type 2, so both use the default layout with its label
        // and value.
        if (pnlComputationDataLine.isDefaultItem() || pnlComputationDataLine.isListItem()) {
            return 2;
        }
        return -1;
    }

    @NonNull
    @Override
    public BasePnlComputationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These cases must stay in step with the codes returned by getItemViewType; any code not
        // listed here throws.
        switch (viewType) {
            case 0:
                return new PnlComputationHeaderViewHolder(m_layoutInflater, parent);
            case 1:
                return new PnlComputationWarningViewHolder(m_layoutInflater, parent);
            case 2:
                return new PnlComputationDefaultViewHolder(m_layoutInflater, parent);
            default:
                throw new IllegalArgumentException("View type of " + viewType + " is not supported.");
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BasePnlComputationViewHolder holder, int position) {
        holder.bind(m_pnlComputationDataLines.get(position).dataLine());
    }

    @Override
    public int getItemCount() {
        return m_pnlComputationDataLines.size();
    }

    /**
     * The adapter keeps its own list, so later changes to the caller's list have no effect. An
     * empty argument leaves the adapter with no rows; a null argument throws NullPointerException
     * in the for-each loop.
     */
    public void pnlComputationDataLines(List<PnlComputationResponse.PnlComputationDataLine> pnlComputationDataLines) {
        m_pnlComputationDataLines.clear();
        for (PnlComputationResponse.PnlComputationDataLine pnlComputationDataLine : pnlComputationDataLines) {
            m_pnlComputationDataLines.add(new DataLineWrapper(pnlComputationDataLine));
        }
        // The whole list is replaced, so a full refresh is signalled rather than per-item changes.
        notifyDataSetChanged();
    }

    /**
     * Delegates the four type flags to the wrapped line, and dataLine() hands that line back for
     * binding.
     */
    public static class DataLineWrapper {
        public final PnlComputationResponse.PnlComputationDataLine m_dataLine;

        public DataLineWrapper(PnlComputationResponse.PnlComputationDataLine dataLine) {
            m_dataLine = dataLine;
        }

        public boolean isHeader() {
            return m_dataLine.isHeader();
        }

        public boolean isListItem() {
            return m_dataLine.isListItem();
        }

        public boolean isWarning() {
            return m_dataLine.isWarning();
        }

        public boolean isDefaultItem() {
            return m_dataLine.isDefaultItem();
        }

        public PnlComputationResponse.PnlComputationDataLine dataLine() {
            return m_dataLine;
        }
    }

    /**
     * The label and value views are looked up by id in whichever layout the subclass inflated. The
     * header and warning holders only ever write m_label.
     */
    public static abstract class BasePnlComputationViewHolder extends RecyclerView.ViewHolder {
        public final TextView m_label;
        public final TextView m_value;

        public BasePnlComputationViewHolder(@NonNull View itemView) {
            super(itemView);
            m_label = itemView.findViewById(R.id.label);
            m_value = itemView.findViewById(R.id.value);
        }

        public abstract void bind(PnlComputationResponse.PnlComputationDataLine pnlComputationDataLine);
    }


    public static class PnlComputationHeaderViewHolder extends BasePnlComputationViewHolder {
        public PnlComputationHeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            // attachToRoot is false because RecyclerView attaches the row itself. The same call is
            // used for the warning and default layouts.
            super(layoutInflater.inflate(R.layout.pnl_computation_list_header, parent, false));
        }

        @Override
        public void bind(PnlComputationResponse.PnlComputationDataLine pnlComputationDataLine) {
            m_label.setText(pnlComputationDataLine.name());
        }
    }


    public static class PnlComputationWarningViewHolder extends BasePnlComputationViewHolder {
        public PnlComputationWarningViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.pnl_computation_list_warning, parent, false));
        }

        @Override
        public void bind(PnlComputationResponse.PnlComputationDataLine pnlComputationDataLine) {
            m_label.setText(pnlComputationDataLine.name());
        }
    }

    public static class PnlComputationDefaultViewHolder extends BasePnlComputationViewHolder {
        public PnlComputationDefaultViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater.inflate(R.layout.pnl_computation_list_default, parent, false));
        }

        @Override
        public void bind(PnlComputationResponse.PnlComputationDataLine pnlComputationDataLine) {
            m_label.setText(pnlComputationDataLine.name());
            final String value = pnlComputationDataLine.value();
            // On a null value the text is cleared, so a recycled row does not keep the value from
            // its previous binding.
            if (BaseUtils.isNotNull(value)) {
                m_value.setText(BaseUIUtil.forceLTRTextDirection(value));
            } else {
                m_value.setText(null);
            }
        }
    }
}
