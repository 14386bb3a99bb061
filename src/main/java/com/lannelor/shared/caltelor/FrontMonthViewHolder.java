/*
 * Holds one front month row and the horizontal back month list nested inside it. A back month
 * click from that list scrolls the list to the clicked item and is passed up with this row's
 * layout position. When scrolling settles, the layout manager's saved state is passed up the same
 * way so the adapter can store it on the row's data. Row stripe colours are read from the theme
 * once at construction.
 */
package com.lannelor.shared.caltelor;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class FrontMonthViewHolder extends RecyclerView.ViewHolder implements BackMonthViewHolder.IBackMonthClickListener
{
    public TextView m_monthText;
    public TextView m_dayText;
    public TextView m_yearText;
    public RecyclerView m_recyclerView;
    public IFrontMonthClickListener m_listener;
    public LinearLayoutManager m_layoutManager;
    public View m_container;
    public int m_oddRowBg;
    public int m_evenRowBg;


    public FrontMonthViewHolder(RelativeLayout layout, Context context, IFrontMonthClickListener listener)
    {
        super(layout);
        // Both stripe colours are resolved when the holder is built, so background only switches
        // between them.
        m_evenRowBg = BaseUIUtil.getColorFromTheme(layout, R.attr.future_spread_even_row_bg);
        m_oddRowBg = BaseUIUtil.getColorFromTheme(layout, R.attr.future_spread_odd_row_bg);
        m_container = layout.findViewById(R.id.spread_row_container);
        m_monthText = layout.findViewById(R.id.monthText);
        m_dayText = layout.findViewById(R.id.dayText);
        m_yearText = layout.findViewById(R.id.yearText);
        // Create the back month recycler view that sits within the front month.
        m_recyclerView = layout.findViewById(R.id.spreads_recycler_view);
        m_recyclerView.setHasFixedSize(true);
        m_recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        m_layoutManager = new LinearLayoutManager(context);
        m_layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        m_recyclerView.setLayoutManager(m_layoutManager);
        m_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView r, int state)
            {
                // Saving only on idle stores one state per drag or fling rather than one per
                // frame.
                if (state == RecyclerView.SCROLL_STATE_IDLE)
                    onScroll(m_layoutManager.onSaveInstanceState());

                super.onScrollStateChanged(r, state);
            }
        });
        m_listener = listener;
    }

    @Override
    public void onBackMonthClick(int position)
    {
        m_recyclerView.smoothScrollToPosition(position);
        // getLayoutPosition is this front month's index in the adapter's flat list, which the
        // adapter corrects for spliced rows before use.
        m_listener.onBackMonthClick(getLayoutPosition(), position);
    }

    public TextView dayText()
    {
        return (m_dayText);
    }

    public RecyclerView recyclerView()
    {
        return(m_recyclerView);
    }

    public TextView monthText()
    {
        return (m_monthText);
    }

    public TextView yearText()
    {
        return(m_yearText);
    }

    /**
     * The adapter passes odd from a parity already adjusted for spliced rows.
     */
    public void background(boolean odd)
    {
        m_container.setBackgroundColor(odd ? m_oddRowBg : m_evenRowBg);
    }

    public LinearLayoutManager layoutManager()
    {
        return(m_layoutManager);
    }

    public void onScroll(Parcelable scrollState)
    {
        // Reports the same layout position as clicks, so the adapter stores the state on this
        // row's FrontMonthData.
        m_listener.onBackMonthScroll(getLayoutPosition(), scrollState);
    }

    public interface IFrontMonthClickListener
    {
        void onBackMonthClick(int frontMonthPos, int backMonthPos);
        void onBackMonthScroll(int frontMonthPos, Parcelable scrollState);
    }
}
