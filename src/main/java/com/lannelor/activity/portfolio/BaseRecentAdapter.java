/*
 * A RecyclerView adapter for the recent-records list owned by a trade launchpad subscription. It
 * keeps no copy of the data: the item count, binding, getData and the position lookups all read
 * m_sub.recentList() on each call, so changes to that list must be followed by a notify before
 * rows bind. updateFromRecord finds a record's index and asks only that row to rebind. The view
 * holder then sets the arrow, the change text and its colour and the external-position holder, and
 * calls the subclass's market data indicator.
 */
package com.lannelor.activity.portfolio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.tradelaunchpad.TradeLaunchpadUtils;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.SelectableAdapter;
import com.lannelor.shared.ui.component.TriangleDrawable;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Record;

public abstract class BaseRecentAdapter extends SelectableAdapter<Object, BaseRecentAdapter.BaseViewHolder> {

    public final BaseTradeLaunchpadSubscription m_sub;
    public final LayoutInflater m_inflater;


    public BaseRecentAdapter(final BaseTradeLaunchpadSubscription sub, final Context ctx) {
        super(0, 0);
        m_sub = sub;
        m_inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public int getPosition(final Object o) {
        // Items must be Record instances; any other object throws ClassCastException here.
        return getPosition((Record) o);
    }

    @Override public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        holder.updateFromRecord(m_sub.recentList().get(position));
    }

    @Override public int getItemCount() {
        return m_sub.recentList().size();
    }

    @Override public Record getData(int position) { return m_sub.recentList().get(position); }
    /**
     * indexOf scans the list linearly with Record.equals and returns -1 when the record is absent.
     */
    public int getPosition(final Record r) { return m_sub.recentList().indexOf(r); }

    public void updateFromRecord(Record rec) {
        final int index = getPosition(rec);
        // Records that are not in the recent list (index -1) are ignored, so their updates cause
        // no redraw.
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * Looks up views and theme colours once per holder so that binding only sets values. The arrow
     * view is optional and is null-checked wherever it is used. m_change is used without a check,
     * so every item layout needs R.id.change.
     */
    public static abstract class BaseViewHolder extends SelectableAdapter.ViewHolder {

        public final View m_arrow;
        public final TriangleDrawable m_triangleDrawable;
        public final int m_positiveGreen;
        public final int m_negativeRed;
        public final int m_defaultBgColor;
        public final TextView m_change;
        public final TextView m_symbol;
        public final TextView m_extPosHolder;

        public BaseViewHolder(final View view, final SelectableAdapter adapter) {
            super(view, adapter);
            m_arrow = view.findViewById(R.id.arrow);
            m_triangleDrawable = new TriangleDrawable();
            if (m_arrow != null) {
                m_arrow.setBackground(m_triangleDrawable);
                // Stays hidden until the first bind decides from the change percent whether to
                // show it.
                m_arrow.setVisibility(View.INVISIBLE);
            }

            m_symbol = (TextView) view.findViewById(R.id.symbol);
            m_change = (TextView) view.findViewById(R.id.change);

            m_positiveGreen = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.positive);
            m_negativeRed = BaseUIUtil.getColorFromTheme(view.getContext(), R.attr.negative);
            m_defaultBgColor = L.getColor(R.color.transparent_black);

            m_extPosHolder = (TextView) view.findViewById(R.id.ext_pos_holder);
        }

        public void updateFromRecord(final Record record) {
            // The arrow points NORTH in the positive colour unless the value is down; for example,
            // a falling change percent gives a SOUTH arrow in the negative colour.
            final boolean isValueDown = BaseUIUtil.isMarketValueDown(record.changePercent());
            if (m_arrow != null) {
                // Visibility depends only on whether changePercent is non-null. The colour and
                // direction are set even when the arrow is hidden.
                BaseUIUtil.visibleOrInvisible(m_arrow, BaseUtils.isNotNull(record.changePercent()));
                if (!isValueDown) {
                    m_triangleDrawable.color(m_positiveGreen);
                    m_triangleDrawable.direction(TriangleDrawable.Direction.NORTH);
                } else {
                    m_triangleDrawable.color(m_negativeRed);
                    m_triangleDrawable.direction(TriangleDrawable.Direction.SOUTH);
                }
                // Redraws the drawable so that the new colour and direction take effect.
                m_triangleDrawable.invalidateSelf();
            }

            m_change.setText(changeText(record));
            m_change.setTextColor(BaseUIUtil.changeTextColor(record.mktDataAvailability(), record.changePercent(), itemView.getContext()));

            BaseUIUtil.updateExtPosHolder(m_extPosHolder, record.extPosHolder());

            applyMarketDataIndicator(record);
        }

        public abstract void applyMarketDataIndicator(final Record record);
        /**
         * Subclasses may override this to format the change differently. By default it uses
         * TradeLaunchpadUtils.
         */
        public String changeText(Record record) {
            return TradeLaunchpadUtils.changeText(record);
        }
    }
}
