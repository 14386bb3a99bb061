/*
 * Shows the symbol cell of a table column, choosing how to fill it from the row's type.
 * Market-data rows and other rows that provide FIX field values are read through the column's
 * obtainFixDataValue, portfolio rows through their Position, and trade rows through their Trade.
 * Each branch sets the symbol text, an optional external-position-holder label and an exchange
 * string, which the final addInfoText call shows. When a market-data row has no usable value, the
 * superclass rendering is used instead.
 */
package com.lannelor.shared.columnchooser;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.IFixFieldDataProvider;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.IMktDataRow;
import com.lannelor.shared.ui.table.SymbolColumn;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Record;

import messages.tags.FixTags;

import portfolio.IPortfolioRow;
import portfolio.Position;

import trades.ITradeRow;
import trades.Trade;

import utils.S;

public class WebAppSymbolViewHolder extends SymbolColumn.SymbolViewHolder {
    public final View m_legArrow;
    public final TextView m_description;
    /**
     * Description text color used when no security type is known.
     */
    public final int m_defColor = L.getColor(R.color.GRAY);

    public final int m_primaryColor;
    public final int m_secondaryColor;
    public final WebAppColumn m_column;

    public final TextView m_extPosHolder;

    public WebAppSymbolViewHolder(final View view, WebAppColumn column) {
        super(view);
        m_column = column;
        // The view id differs for right-to-left layouts, so the leg arrow found here matches the
        // layout direction.
        m_legArrow = view.findViewById(BaseUIUtil.isInRtl() ? R.id.leg_arrow_rtl : R.id.leg_arrow);
        // May be null; updateDescriptionIfNeeded checks it before every use.
        m_description = (TextView) BaseUIUtil.findDeepView(view, R.id.DESCRIPTION);
        // Both theme colors are resolved once here and chosen between in getDescriptionFgColor.
        m_primaryColor = BaseUIUtil.getColorFromTheme(view, R.attr.primary_text); // View color
        m_secondaryColor = BaseUIUtil.getColorFromTheme(view, R.attr.secondary_text); // View color
        m_extPosHolder = (TextView) view.findViewById(R.id.ext_pos_holder);
    }

    @Override
    public void update(final BaseTableRow row) {
        final TextView sym = symbol();
        if (sym != null) {
            // Alignment is reapplied on each update because it comes from the column, not from the
            // row.
            sym.setGravity(m_column.align());
        }

        // Stays empty unless a branch computes an exchange, so addInfoText then gets an empty
        // string.
        CharSequence exch = "";
        String val = null;
        final boolean dataProvider = row instanceof IFixFieldDataProvider;
        if (row instanceof IMktDataRow) {
            if (dataProvider) {
                // When the simulate flag is set, a fixed literal replaces the row's external
                // position holder value.
                String extPosHolder = Record.s_simulateExtPosHolder ? "PaXoS" : m_column.obtainFixDataValue(row, FixTags.EXTERNAL_POSITION_HOLDER.fixId(), null);
                BaseUIUtil.updateExtPosHolder(m_extPosHolder, extPosHolder);
                final String secType = m_column.obtainFixDataValue(row, FixTags.SEC_TYPE.fixId(), null);
                // CASH rows go entirely to the superclass rendering, so no exchange info is added
                // for them.
                if (SecType.CASH.key().equals(secType)) {
                    super.update(row);
                    return;
                }

                val = m_column.obtainFixDataValue(row, null);
                // The symbol is only overwritten when the column yields a value; a null value
                // falls through to the check below.
                if( BaseUtils.isNotNull( val ) ) {
                    setSymbolText(val);
                }

                // try to use conidex first
                final String conidex = m_column.obtainFixDataValue(row, FixTags.CONIDEX.fixId(), null);
                final String exchange = m_column.obtainFixDataValue(row, FixTags.EXCHANGE.fixId(), null);
                final String directedExchange = m_column.obtainFixDataValue(row, FixTags.DIRECTED_EXCHANGE.fixId(), null);

                // A CONIDEX value takes precedence: if present, its parsed exchange is used and
                // the plain EXCHANGE field is ignored.
                exch = BaseUIUtil.getExchangeForDisplay(context(), SecType.get(secType),
                        conidex != null ? ConidEx.parseExchange(conidex) : exchange,
                        m_column.obtainFixDataValue(row, FixTags.LISTING_EXCHANGE.fixId(), null),
                        directedExchange);
            }
            // A market-data row that is not a data provider never sets val, so it always takes
            // this fallback, as does a provider row with no column value.
            if (BaseUtils.isNull(val)) {
                super.update(row);
                m_extPosHolder.setVisibility(View.GONE);
                return;
            }
        } else if (row instanceof IPortfolioRow) {
            IPortfolioRow portfolioRow = (IPortfolioRow) row;
            final Position pos = portfolioRow.position();
            // Returning here skips addInfoText, so the cell keeps whatever info text it already
            // had.
            if (pos == null) {
                S.err("no position for row: " + row);
                return;
            }
            setSymbolText(portfolioRow.getSymbolStr());
            setSymbolTextColor(defaultFgColor());
            final SecType type = portfolioRow.secType();
            exch = BaseUIUtil.getExchangeForDisplay(context(), pos);
            updateDescriptionIfNeeded(portfolioRow.getDescription(), pos.companyName(), type);
            BaseUIUtil.visibleOrGone(m_legArrow, portfolioRow.isLeg());
            BaseUIUtil.updateExtPosHolder(m_extPosHolder, portfolioRow.extPosHolder());
        } else if (row instanceof ITradeRow) {
            final ITradeRow trow = (ITradeRow) row;
            final Trade trade = trow.trade();
            // With no trade, the symbol text is left as is and exch stays empty, but the position
            // holder label is still updated.
            if (trade != null) {
                setSymbolText(trow.getSymbol());
                exch = BaseUIUtil.getExchangeForDisplay(context(), trade);
            }
            BaseUIUtil.updateExtPosHolder(m_extPosHolder, trow.extPosHolder());

        } else if (dataProvider) {
            val = m_column.obtainFixDataValue(row, null);
            setSymbolText(val);
            final SecType secType = SecType.get(m_column.obtainFixDataValue(row, FixTags.SEC_TYPE.fixId(), null));

            // try to use conidex first
            final String conidex = m_column.obtainFixDataValue(row, FixTags.CONIDEX.fixId(), null);
            final String exchange = m_column.obtainFixDataValue(row, FixTags.EXCHANGE.fixId(), null);
            final String directedExchange = m_column.obtainFixDataValue(row, FixTags.DIRECTED_EXCHANGE.fixId(), null);

            exch = BaseUIUtil.getExchangeForDisplay(context(), secType,
                    conidex != null ? ConidEx.parseExchange(conidex) : exchange,
                    m_column.obtainFixDataValue(row, FixTags.LISTING_EXCHANGE.fixId(), null),
                    directedExchange);
        }
        addInfoText(exch);
    }

    /**
     * The row's own description wins; only when it is missing does the company name show, and only
     * if Config enables it. Example: a null description with showCompanyName false hides the view.
     */
    public final void updateDescriptionIfNeeded(String realDescription, final String defaultDescr, SecType type) {
        if (m_description != null) {
            String descr = realDescription;
            if (BaseUtils.isNull(descr)) {
                descr = Config.INSTANCE.showCompanyName() ? defaultDescr : null;
            }
            if (BaseUtils.isNotNull(descr)) {
                m_description.setVisibility(View.VISIBLE);
                m_description.setText(descr);
            } else {
                m_description.setVisibility(View.GONE);
            }
            m_description.setTextColor(type != null ? getDescriptionFgColor(type.key())
                    : m_defColor);
        }
    }

    /**
     * Security types for which requiredCompany is true get the secondary text color; all others
     * get the primary color.
     */
    public final int getDescriptionFgColor(String type) {
        return BaseQuotesTableRow.requiredCompany(type) ? m_secondaryColor : m_primaryColor;
    }
}
