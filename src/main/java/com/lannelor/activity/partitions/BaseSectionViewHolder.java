/*
 * Binds section and subsection header rows: title, today's P&L, market value, header visibility,
 * and the loading and empty-state views. Most views are found by id on first use and cached in
 * fields, while the two header containers are found in the constructor. preAnimate hooks into the
 * base animation to hide the loading view when an expand starts from zero. getScreenWidthView and
 * getRowHeader pick which parts span the screen width or act as the row header.
 */
package com.lannelor.activity.partitions;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRow;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowType;
import com.lannelor.shared.activity.partitions.PartitionedPortfolioRowsAnimation;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

/*
 *	Base view holder for portfolio section and sub section rows
 */
public abstract class BaseSectionViewHolder extends BasePartitionPortfolioRowViewHolder {
    public TextView m_titleText;
    public TextView m_pnlText;
    /**
     * Suffix appended after the P&L value: a space and the localized TODAY text.
     */
    public final String m_pnlEnd = " " + L.getString(R.string.TODAY);
    public final String m_pnlPlus = "+";
    public TextView m_mktValText;
    public View m_headerContainer;
    /**
     * Found in the constructor and then only shown or hidden.
     */
    public final View m_headerFixed;
    public final View m_headerScrollable;
    public View m_loading;
    public View m_noData;

    public BaseSectionViewHolder(View itemView) {
        super(itemView);
        m_headerFixed = m_view.findViewById(R.id.fixed_header_container);
        m_headerScrollable = m_view.findViewById(R.id.scrollable_header_container);

        // An empty click listener makes the headers clickable, so taps on them are consumed and do
        // nothing.
        m_headerFixed.setOnClickListener(view -> {
            // no-op
        });
        m_headerScrollable.setOnClickListener(view -> {
            // no-op
        });
    }

	/*
     * hides the loading view when expanding starts
	 */

    @Override
    public void preAnimate(PartitionedPortfolioRow row, PartitionedPortfolioRowsAnimation anim,
                              PartitionedPortfolioRowType rtype) {
        // Only at the very start of an expand; the loading flag is also cleared in the row data so
        // a later bind keeps the view hidden.
        if (anim.isExpanding() && anim.ratio() == 0f) {
            PartitionedPortfolioRow.BaseSectionData data = row.baseSectionData();
            data.setLoading(false);
            var loading = getLoading();
            loading.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View getScreenWidthView(PartitionedPortfolioRowType rowType) {
        // Other row types get no screen-width view.
        return rowType == PartitionedPortfolioRowType.SECTION || rowType == PartitionedPortfolioRowType.SUBSECTION
                ? lookupContentContainer() : null;
    }

    public void updateBaseSection(PartitionedPortfolioRow.BaseSectionData data) {

        String title = data.title();
        String pnl = data.pnl();
        String mktVal = data.mktVal();
        boolean loading = data.isLoading();
        boolean isHolder = data.isPortfolioHolder();

        boolean exp = data.expanded();
        var list = data.positions();
        // Empty only when expanded, done loading and the list exists with no items; a null list
        // does not count as empty.
        boolean empty = exp && !loading && list != null && list.isEmpty();
        // Headers show only for portfolio holder rows that are expanded or still loading.
        boolean headerExp = isHolder && (exp || loading);

        setTitle(title);

        if (m_pnlText == null) {
            m_pnlText = m_view.findViewById(R.id.pnl);
        }
        // A null P&L passes through the formatter unchanged.
        m_pnlText.setText(getFormattedPnlText(pnl));
        int color = BaseUIUtil.getMarketTextColor(pnl, context());
        m_pnlText.setTextColor(color);
        // Invisible rather than gone, so the column keeps its space when there is no value.
        UIUtil.visibleOrInvisible(m_pnlText, pnl != null);

        if (m_mktValText == null) {
            m_mktValText = m_view.findViewById(R.id.mkt_val);
        }
        m_mktValText.setText(mktVal);
        UIUtil.visibleOrInvisible(m_mktValText, mktVal != null);

        // Gone, so hidden headers take no space.
        UIUtil.visibleOrGone(m_headerFixed, headerExp);
        UIUtil.visibleOrGone(m_headerScrollable, headerExp);
        UIUtil.visibleOrGone(getLoading(), loading);

        updateNoData(empty);
    }

    @Override
    public String toString() {
        return "BaseSectionViewHolder[rowType=" + rowType() + "]";
    }

    public final String getFormattedPnlText(String pnl) {
        if (BaseUtils.isNotEmpty(pnl)) {
            var text = pnl;
            // Values without a leading minus get a plus sign: "12.5" becomes "+12.5" followed by
            // m_pnlEnd, and "-3" becomes "-3" followed by m_pnlEnd.
            if (text.charAt(0) != '-') {
                // if not negative number
                text = m_pnlPlus.concat(text);
            }
            return text.concat(m_pnlEnd);
        } else {
            // When isNotEmpty is false the input is returned as it is.
            return pnl;
        }
    }

    public void updateNoData(boolean noData) {
        if (m_noData == null) {
            m_noData = m_view.findViewById(R.id.no_data);
        }
        UIUtil.visibleOrGone(m_noData, noData);
    }

    public void setTitle(String title) {
        if (m_titleText == null) {
            m_titleText = m_view.findViewById(R.id.title);
        }
        m_titleText.setText(adjustTitle(title));
    }

    /**
     * Hook for subclasses; the default shows the title unchanged.
     */
    public String adjustTitle(String title) {
        return title;
    }

    public final View getLoading() {
        if (m_loading == null) {
            m_loading = m_view.findViewById(R.id.loading);
        }
        return m_loading;
    }

    @Nullable
    @Override
    public View getRowHeader(View itemView, BaseTableRow row) {
        if (row instanceof PartitionedPortfolioRow) {
            PartitionedPortfolioRow pprow = (PartitionedPortfolioRow) row;
            PartitionedPortfolioRow.BaseSectionData data = pprow.baseSectionData();
            // Only portfolio holder rows expose a header; the view is looked up once and cached.
            if (data.isPortfolioHolder()) {
                if (m_headerContainer == null) {
                    m_headerContainer = m_view.findViewById(R.id.header_container);
                }
                return m_headerContainer;
            }
            else {
                return null;
            }
        } else {
            return null;
        }
    }
}
