/*
 * Shows one trade's details. These are a top panel with symbol and company logo, a header with
 * side and description, a table of labelled values, an optional liquidation warning and an
 * optional recurring-investment panel. onCreateGuarded builds the views and reads the symbol, info
 * text and security type from the intent extras. onTradeDetailsUi later fills everything from a
 * Trade. It also swaps the subscription's record for the trade's contract, and updateFromRecord
 * then refreshes the top panel and requests the logo on the UI thread. A logo is taken from the
 * cache at once, or later through a download callback that is registered with the loader and
 * unregistered in onDestroyGuarded.
 */
package com.lannelor.impact.transactionhistory;

import amc.datamodel.trades.TradeDetailsUtils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannelor.activity.trades.BaseTradeDetailsActivity;
import com.lannelor.activity.trades.TradeDetailColumn;
import com.lannelor.activity.trades.TradeTableRow;
import com.lannelor.handydsa.R;
import com.lannelor.impact.pricepanel.TopPanelHolder;
import com.lannelor.impact.trades.ImpactTradeColumn;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.logos.CompanyLogoLoader;
import com.lannelor.shared.ui.CheckableImageView;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.table.TableAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ImpactUtils;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import orders.OrderStatusRecord;

import ixrivik.BaseRemoteFileDownloader;

import trades.Trade;

import utils.SharedUtils;

public class ImpactTradeDetailsActivity extends BaseTradeDetailsActivity<ImpactTradeDetailsSubscription> {

    private TextView m_mainDescription;
    private TextView m_secondaryDescription;
    private String m_symbol;
    private TradeAdapter m_adapter;
    private View m_botomPannel;
    private View m_manageRecInv;
    private SecType m_secType;
    private PanelHolder m_topPanelHolder;
    private String m_tradeInfo;
    private View m_liquidationWarningContainer;
    /**
     * Set after the first download request, so later record updates never request the logo again
     * within this activity.
     */
    private boolean m_logoRequested = false;
    /**
     * The loader may call this off the UI thread, so it posts to the UI thread and reloads the
     * logo from the cache for the subscription's current record.
     */
    private final BaseRemoteFileDownloader.IRemoteFileDownloadCallback m_companyLogoCallback = ( fileName,  localFile) -> runOnUiThread(() -> setCompanyLogo(getSubscription().record()));

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        setFeatureFullscreen();

        super.onCreateGuarded(savedInstanceState);

        m_adapter = new TradeAdapter(this);
        ListView list = findViewById(R.id.trade_list);
        list.setAdapter(m_adapter);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated with the list as parent but not attached, because addHeaderView attaches it.
        // The description views and liquidation container are looked up in this header, not in the
        // activity layout.
        View headerView = inflater.inflate(R.layout.impact_trade_detail_header, list, false);
        list.addHeaderView(headerView);

        list.setNestedScrollingEnabled(true);

        m_mainDescription = headerView.findViewById(R.id.description);
        m_secondaryDescription = headerView.findViewById(R.id.description_2);
        m_botomPannel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        Bundle extras = getIntent().getExtras();
        // Without extras, the symbol and info are empty strings and the type is UNKNOWN. With
        // extras, a missing key gives null from Bundle.getString.
        m_symbol = extras != null ? extras.getString("com.lannelor.trade.symbol") : "";
        m_tradeInfo = extras != null ? extras.getString("com.lannelor.trade.info") : "";
        m_secType = extras != null ? SecType.get(extras.getString("com.lannelor.activity.secType")) : SecType.UNKNOWN;

        m_liquidationWarningContainer = headerView.findViewById(R.id.liquidation_container);
        m_liquidationWarningContainer.setOnClickListener( v -> onLqtClicked());

        // The same content view serves as both the vertical and the horizontal root. The holder
        // must exist before any record update, logo, back press or pause reaches it.
        m_topPanelHolder = new PanelHolder(this, (ViewGroup)contentView(), (ViewGroup)contentView(), m_secType);
    }

    @Override
    public ImpactTradeDetailsSubscription createSubscription(String conId, String exchange) {
        return new ImpactTradeDetailsSubscription(conId, exchange, createSubscriptionKey());
    }

    /**
     * Registers the callback on each call. It asks for a download only once, and only when the
     * record exists and has a non-null underlying. It then always tries the cache, so a logo
     * already cached shows at once.
     */
    private void initCompanyLogo() {
        Record rec = getSubscription().record();
        CompanyLogoLoader.instance().registerCallback(m_companyLogoCallback);
        if (rec != null && BaseUtils.isNotNull(rec. underlying()) && !m_logoRequested) {
            CompanyLogoLoader.instance().downloadLogo(rec, CompanyLogoLoader.CompanyLogoType.ORIGINAL);
            m_logoRequested = true;
        }

        setCompanyLogo(rec);
    }

    private void setCompanyLogo(Record rec){
        // Cache lookups are keyed by the panel holder's hash code. A null logo leaves the panel as
        // it is, and the download callback calls this method again when a file arrives.
        CompanyLogoLoader.instance().getCachedLogo(rec, CompanyLogoLoader.CompanyLogoType.ORIGINAL, m_topPanelHolder.hashCode(), logo -> {
            if (logo != null) {
                m_topPanelHolder.setLogo(logo);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The panel holder handles the back press first, before the base class navigates.
        m_topPanelHolder.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The panel holder is destroyed on every pause, after the base class has paused.
        m_topPanelHolder.destroy();
    }

    @Override
    public void onDestroyGuarded() {
        // Unregistered before the base teardown so the loader no longer calls back into this
        // activity.
        CompanyLogoLoader.instance().unregisterCallback(m_companyLogoCallback);
        super.onDestroyGuarded();
    }

    public static class TradeAdapter extends TableAdapter {

        public TradeAdapter(Activity activity) {
            // One TradeDetailColumn with no header labels. Rows are supplied directly by
            // onTradeDetailsUi rather than by a model.
            super(activity, R.layout.impact_trade_detail_row_layout, 0, new TradeDetailColumn(new String[0]));
        }

    }

    public static class PanelHolder extends TopPanelHolder {
        public PanelHolder(Activity activity, ViewGroup rootViewVertical, ViewGroup rootViewHorizontal, SecType secTpe) {
            super(activity, rootViewVertical, rootViewHorizontal, secTpe);
        }

        /**
         * Funds hand the title to updateFundsTitleIfNeeded with company name and exchange. Other
         * types show the symbol and add the exchange when ImpactUtils.showExchange agrees. The
         * text is then forced left-to-right and written to whichever title views exist. The
         * external position holder views are updated in both cases.
         */
        public void updateFromTrade(String symbol, Trade trd){

            CharSequence symbolExchangeText = symbol;

            if (SecType.isFund(SecType.get(trd.secType()))){
               updateFundsTitleIfNeeded(symbol, trd.companyName(), trd.exchange());
            }else{
                // With no activity, the plain symbol is used, with no exchange and no direction
                // forcing.
                if (m_activity != null) {
                    if(ImpactUtils.showExchange(true, trd.exchange(), trd.secType(), null, trd.extPosHolder(), trd.directedExchange(), SecType.get(trd.secType()).isCombo())) {
                        symbolExchangeText = ImpactUtils.symbolExchangeSpannableForImpact(m_activity, symbol, BaseUIUtil.getExchangeForDisplay(m_activity, trd));
                    }
                    // Forced left-to-right so that symbol and exchange keep their order under
                    // right-to-left locales.
                    symbolExchangeText = BaseUIUtil.forceLTRTextDirection(symbolExchangeText);
                }
                if (m_symbolExchange != null)
                    m_symbolExchange.setText(symbolExchangeText);

                if (m_symbolExchangeT != null)
                    m_symbolExchangeT.setText(symbolExchangeText);
            }

            BaseUIUtil.updateExtPosHolder(m_extPosHolder, trd.extPosHolder());
            BaseUIUtil.updateExtPosHolder(m_extPosHolderT, trd.extPosHolder());
        }

        @Override
        public void updateExtPosHolder(Record rec) {
            //Impact has no ExtPositionHolder updates
        }
    }

    @Override
    public void updateFromRecord(Record rec) {
        // Callers may be off the UI thread, so the panel update and logo setup are posted.
        // runOnUiThread runs them at once when already on the UI thread.
        runOnUiThread( () -> {
            m_topPanelHolder.updateFromRecordUi(rec, m_symbol);
            initCompanyLogo();
        });
    }

    @Override
    public void onOrderStatusUpdate(OrderStatusRecord osRec, boolean bidRecord) {
        //nothing
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // transaction fees tooltip dialog
        if (id == 203){
            Dialog d = BaseUIUtil.createOKCancelDialogWithTitle(this, L.getString(R.string.TRANSACTION_FEES_HSBC_TOOLTIP_TEXT), R.string.DONE, 0, null, null, L.getString(R.string.TRANSACTION_FEES));
            d.setCancelable(true);
            return d;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public List<CheckableImageView> privacyModeToggles() {
        // Returns an empty list until onCreateGuarded has built the panel holder.
        return m_topPanelHolder != null ? m_topPanelHolder.privacyModeToggles() : Collections.emptyList() ;
    }

    @Override
    public void onTradeDetailsUi(Trade trd, boolean isCqeTrade) {
        String price = trd.price();
        String exchange = trd.exchange();
        String account = trd.account();
        String investTradeName = trd.investTradeName();
        String exchExecId = trd.exchExecId();
        String exchOrderId = trd.exchOrderId();
        String orderId = trd.orderId();
        boolean isRecurringInvest = trd.isRecurringInvestment();
        String time = TradeDetailsUtils.getTradeTimeStr(trd, Calendar.getInstance());
        String fee = TradeDetailsUtils.getComissionStr(trd); // commission
        String netAmount = TradeDetailsUtils.getNetAmountStr(trd);
        String realizedPnl =  TradeDetailsUtils.getRealizedPnlStr(trd);
        String vat = TradeDetailsUtils.formatDouble(trd.vatAmount());
        String totalTradeValue = TradeDetailsUtils.formatDouble(trd.totalToPay());
        String transactionFees = TradeDetailsUtils.formatDouble(trd.transactionFees());
        String currency = trd.currency();
        // The record is replaced with the one for the trade's conidex before the panel update, so
        // the top panel and logo follow this trade's contract.
        getSubscription().record(Control.instance().getRecord(trd.conidex()));
        updateFromRecord(getSubscription().record());

        // The adapter's own row list is cleared and rebuilt in place. Calling this again for
        // another trade replaces the rows rather than appending to them.
        List rows = m_adapter.rows();
        rows.clear();
        // The liquidation warning depends on both the CQE feature flag and this trade being CQE.
        boolean isCloseByCqeTrade = Control.instance().allowedFeatures().allowCQE() && isCqeTrade;

        setDescriptions(trd, isCqeTrade);


        // Each row is added only when BaseUtils.isNotNull accepts its value, so absent fields
        // leave no empty rows, and the order of adds is the display order. The account is masked
        // in privacy mode, and the money rows further down are hidden.
        if (BaseUtils.isNotNull(account)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.ACCOUNT), account, PrivacyDisplayMode.MASK, true)));
        }

        if (BaseUtils.isNotNull(price)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.AVG_PX_LABEL_LONG), SharedUtils.getFormattedCurrencySymbolAndAmount(currency, price), PrivacyDisplayMode.NORMAL, true)));
        }

        if (BaseUtils.isNotNull(exchange)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.EXCHANGE), exchange, PrivacyDisplayMode.NORMAL, false)));
        }

        if (BaseUtils.isNotNull(time)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.TIME), time, PrivacyDisplayMode.NORMAL, false)));
        }

        if (BaseUtils.isNotNull(investTradeName)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.NAME), investTradeName, PrivacyDisplayMode.NORMAL, false)));
        }
        if (BaseUtils.isNotNull(netAmount)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.NET_AMOUNT), SharedUtils.getFormattedCurrencySymbolAndAmount(currency, netAmount), PrivacyDisplayMode.HIDE, true)));
        }

        // The HSBC UI drops this row. Zero-commission trades label the same amount as a regulatory
        // fee instead of a commission.
        if (BaseUtils.isNotNull(fee) && !AllowedFeatures.useHsbcUi()) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(trd.isZeroCommission() ? R.string.REGULATORY_FEE : R.string.COMMISSION), SharedUtils.getFormattedCurrencySymbolAndAmount(currency, fee), PrivacyDisplayMode.HIDE, true)));
        }

        // Under the HSBC UI the row carries dialog id 203, which onCreateDialog answers with a
        // fees explanation; otherwise the null id means no tooltip.
        if (BaseUtils.isNotNull(transactionFees)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder( L.getString(R.string.TRANSACTION_FEES), SharedUtils.getFormattedCurrencySymbolAndAmount(currency, transactionFees), PrivacyDisplayMode.HIDE, true)
                            .tooltipSharedDialogId( AllowedFeatures.useHsbcUi() ? Integer.valueOf(203) : null)));
        }

        if (BaseUtils.isNotNull(vat)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.VALUE_ADDED_TAX), SharedUtils.getFormattedCurrencySymbolAndAmount(currency, vat), PrivacyDisplayMode.HIDE, true)));
        }

        if (BaseUtils.isNotNull(totalTradeValue)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.TOTAL_TO_PAY), SharedUtils.getFormattedCurrencySymbolAndAmount(currency, totalTradeValue), PrivacyDisplayMode.HIDE, true)));
        }

        if (BaseUtils.isNotNull(realizedPnl)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.REALIZED_PNL), SharedUtils.getFormattedCurrencySymbolAndAmount(currency, realizedPnl), PrivacyDisplayMode.HIDE, true)));
        }

        if (BaseUtils.isNotNull(orderId)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.ORDER_ID), orderId, PrivacyDisplayMode.NORMAL, true)));
        }

        if (BaseUtils.isNotNull(exchExecId)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.EXCH_EXEC_ID), exchExecId, PrivacyDisplayMode.NORMAL, true)));
        }

        if (BaseUtils.isNotNull(exchOrderId)) {
            rows.add(TradeTableRow.from(
                    new TradeTableRow.Builder(L.getString(R.string.EXCH_ORDER_ID), exchOrderId, PrivacyDisplayMode.NORMAL, true)));
        }

        if(isCloseByCqeTrade){
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }
        // The clarification row comes after all value rows. The adapter is then notified once,
        // with the finished list.
        addContractClarificationRow(trd, m_adapter, rows);
        m_topPanelHolder.updateFromTrade(m_symbol, trd);

        m_adapter.notifyDataSetChanged();

        // The bottom panel and its button are set up only for recurring investments, and the
        // button hands off to the subscription.
        if (isRecurringInvest) {
            m_botomPannel.setVisibility(View.VISIBLE);
            m_manageRecInv.setOnClickListener(v -> getSubscription().manageRecurringInvestment());
        }
    }

    private void setDescriptions(Trade trd, boolean isCqeTrade ){
        // Branches on m_secType from the extras, not on the trade's own type. Stocks and funds get
        // ImpactTradeColumn's two descriptions. Other types show the side (which takes the CQE
        // flag), a space and the trade info from the extras, and the secondary line is hidden.
        if ( SecType.isStock(m_secType) || SecType.isFund(m_secType)) {
            ImpactTradeColumn.setDescriptions(getContext(), trd, m_mainDescription, m_secondaryDescription);
        } else {
            if(m_mainDescription != null) {
                m_mainDescription.setText(TextUtils.concat(TradeDetailsUtils.getSide(trd, isCqeTrade), " ", m_tradeInfo));
            }
            if( m_secondaryDescription != null) {
                m_secondaryDescription.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int contentViewId() {
        return R.layout.impact_trade_detail;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_default_back;
    }

}
