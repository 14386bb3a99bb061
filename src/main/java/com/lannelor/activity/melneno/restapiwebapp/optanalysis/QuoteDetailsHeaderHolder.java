/*
 * Binds the quote header in the option analysis title bar. It finds the symbol view, the price
 * container and three price views, and shows the description with the exchange text. The price
 * views are handed to the base price panel, which fills them from a record. updatePrices hides the
 * whole price container when the record has no last price.
 */
package com.lannelor.activity.melneno.restapiwebapp.optanalysis;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.BasePricePanelViewModel;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ContractInfo;

import control.Record;

import java.util.List;

public class QuoteDetailsHeaderHolder
    extends BasePricePanelViewModel
{
    public final TextView m_symbol;
    public final View m_pricesContainer;
    public final TextView m_lastPrice;
    public final TextView m_changePrice;
    public final TextView m_changePercent;

    @NonNull
    @Override
    public String loggerName()
    {
        return "QuoteDetailsHeaderHolder";
    }

    /**
     * Each of the three field getters returns a one-view list, so the base panel writes each kind
     * of value into exactly one view.
     */
    @Override
    public List getPricesFields()
    {
        return BasePricePanelViewModel.fieldsAsList(m_lastPrice);
    }

    @Override
    public List getChangePriceFields()
    {
        return BasePricePanelViewModel.fieldsAsList(m_changePrice);
    }

    @Override
    public List getChangePercentFields()
    {
        return BasePricePanelViewModel.fieldsAsList(m_changePercent);
    }

    public QuoteDetailsHeaderHolder(View mainView)
    {
        super(mainView);

        // All five ids must exist under mainView, which the activity passes in as its
        // title_container.
        m_symbol = (TextView) BaseUIUtil.findViewOrThrowException(mainView, R.id.symbol);
        m_pricesContainer = BaseUIUtil.findViewOrThrowException(mainView, R.id.pricesContainer);

        m_lastPrice = (TextView) BaseUIUtil.findViewOrThrowException(mainView, R.id.last_price);
        m_changePrice = (TextView) BaseUIUtil.findViewOrThrowException(mainView, R.id.change_price);
        m_changePercent = (TextView) BaseUIUtil.findViewOrThrowException(mainView, R.id.change_percent);
    }

    @Override
    public void updateFromRecord(Record record)
    {
        updateSymbol(record);
        updatePrices(record);
    }

    public final void updateSymbol(Record record)
    {
        String description = ContractInfo.getDescription(record);
        // The exchange text takes overnight trading into account and is joined with the
        // description into one symbol line.
        CharSequence exch = BaseUIUtil.getExchangeForDisplayWithOvernightTrading(m_symbol.getContext(),
            record);
        m_symbol.setText(BaseUIUtil.getDescriptionExchangeForDisplay(
            description,
            exch));
    }

    public final void updatePrices(Record record)
    {
        // The container is shown only when lastPrice is non-null, but the base update still runs
        // either way.
        BaseUIUtil.visibleOrGone(m_pricesContainer, BaseUtils.isNotNull(record.lastPrice()));
        // This calls super rather than this.updateFromRecord, which would call updateSymbol and
        // updatePrices again and recurse.
        super.updateFromRecord(record);
    }
}
