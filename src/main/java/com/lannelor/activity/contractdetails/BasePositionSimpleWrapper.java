/*
 * Fills a position panel's rows (market value, average price, cost basis, daily, unrealized and
 * realized PnL) from a Record and colors them by halted, frozen and delayed state. The
 * two-argument update reads the strings from the record and hands them to the long update. That
 * method passes each string through an overridable string hook and a color hook before setting
 * text and colors. Subclasses reshape the output by overriding the create*, get*String, get*Color,
 * getPnlViewId and applyBackgroundColor methods. The constructor calls the create* methods, so a
 * subclass override runs before that subclass's own fields are initialized.
 */
package com.lannelor.activity.contractdetails;

import amc.util.TwsColor;

import android.view.View;

import com.lannelor.handydsa.Client;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.contractdetails.LabelValueSubAdapter;
import com.lannelor.shared.activity.contractdetails.StringSubAdapter;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.table.ICashPriceSupport;
import com.lannelor.shared.ui.table.PriceRenderer;
import com.connection.util.BaseUtils;

import control.Control;
import control.Record;

/**
 * Base, very simple (no visibility rules, but for display) class responsible for base PNL data update
 */
abstract public class BasePositionSimpleWrapper  extends BasePositionOnlyWrapper
{
    /**
     * Built lazily by getCashPriceSupport from the first record it is given, then reused.
     */
    public ICashPriceSupport m_cashPriceSupport;

    public final LabelValueSubAdapter m_mktVal;
    public final LabelValueSubAdapter m_avgPx;
    public final LabelValueSubAdapter m_cstBas;
    /**
     * Stays null when contract PnL is not allowed or the layout has no view with getPnlViewId();
     * the shown uses check for null before touching it.
     */
    public LabelValueSubAdapter       m_pnl;
    public final LabelValueSubAdapter m_upnl;
    /**
     * Declared as StringSubAdapter although createRpnl returns a LabelValueSubAdapter.
     */
    public       StringSubAdapter     m_rpnl;

    public BasePositionSimpleWrapper( View positionAcctHolder )
    {
        super( positionAcctHolder );

        View portfolioView = positionAcctHolder; // convenience

        m_mktVal = createMktVal( portfolioView );
        m_avgPx = createAvgPx( portfolioView );

        m_cstBas = createCstBas( portfolioView );

        // Both conditions are needed: the feature flag and a view for getPnlViewId(), which a
        // subclass may redirect by overriding that method.
        if ( Client.instance().allowContractPnl() && portfolioView.findViewById( getPnlViewId() ) != null)
            m_pnl = createPnl( portfolioView );

        m_upnl = createUpnl( portfolioView );
        m_rpnl = createRpnl( portfolioView );
    }

    /**
     * The row factories differ only in view id and label resource; each passes
     * PrivacyDisplayMode.HIDE and "-".
     */
    public  LabelValueSubAdapter createMktVal( View portfolioView ) { return new LabelValueSubAdapter( portfolioView, R.id.mkt_val, R.string.MKT_VALUE, PrivacyDisplayMode.HIDE, "-"); }

    public  LabelValueSubAdapter createAvgPx( View portfolioView ) { return new LabelValueSubAdapter( portfolioView, R.id.avg_px, R.string.AVG_PX_LABEL_LONG, PrivacyDisplayMode.HIDE, "-"); }

    public  LabelValueSubAdapter createCstBas( View portfolioView ) { return new LabelValueSubAdapter( portfolioView, R.id.cst_bas, R.string.CST_BAS_LABEL_SHORT, PrivacyDisplayMode.HIDE, "-"); }
    public  LabelValueSubAdapter createUpnl( View portfolioView ) { return new LabelValueSubAdapter( portfolioView, R.id.unrl_pnl, R.string.UNRL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-"); }
    public  LabelValueSubAdapter createRpnl( View portfolioView ) { return new LabelValueSubAdapter( portfolioView, R.id.rrl_pnl, R.string.RL_PNL_LABEL_LONG, PrivacyDisplayMode.HIDE, "-"); }
    public  LabelValueSubAdapter createPnl( View portfolioView ) { return new LabelValueSubAdapter( portfolioView, R.id.daily_pnl, R.string.PnL, PrivacyDisplayMode.HIDE, "-"); }

    /**
     * Creates the hint supplier once. The lambda reads priceRenderingHint from the record captured
     * on that first call, and later calls return the same instance whatever record they pass.
     */
    public final ICashPriceSupport getCashPriceSupport( final Record contractData )
    {
        if ( m_cashPriceSupport == null )
            m_cashPriceSupport = () -> contractData.priceRenderingHint();

        return m_cashPriceSupport;
    }

    public boolean applyBackgroundColor() {
        return true;
    }

    @Override
    public void update( Record contractData, int dataType )
    {
        String pos       = getPositionStr( contractData );
        String avgPx     = contractData.averagePrice();
        String mktValue  = contractData.marketValue();
        String costBas   = contractData.costBasis();
        String upnl      = contractData.formattedUnrealizedPnl();
        String rpnl      = contractData.realizedPnl();

        // When contract PnL is not allowed the daily value is an empty string rather than null,
        // but the constructor has left m_pnl null in that case, so the daily row is still skipped.
        update( contractData, dataType, pos, avgPx, mktValue, Client.instance().allowContractPnl() ? contractData.dailyPnl() : "", upnl, costBas, rpnl);
    }

    /**
     * Market value and daily PnL colors come from the raw strings, while unrealized and realized
     * colors come from the text after its get*String hook, so a hook that changes the sign changes
     * only those two colors.
     */
    public void update( Record contractData, int dataType, String pos, String avgPx, String mktValue, String pnl, String upnl, String costBas, String rpnl) {
        record( contractData );
        boolean isHalted = false;
        // data type 1 is delayed market data
        boolean isDelay = (dataType == 1);

        m_mktVal.setText( getMarketValueString( contractData, mktValue ) );
        setPositionAndColors( pos, contractData.showPositionContext() );

        if( m_avgPx != null )
        {
            // Prepares the average-price view with the record's price hint before its text is set.
            PriceRenderer.prepare( getCashPriceSupport( contractData ), m_avgPx.textView(), avgPx );

            m_avgPx.setText( getAveragePriceString(contractData, avgPx ));
        }

        m_cstBas.setText(getCostBasisString( contractData, costBas ));

        // A halted record counts as halted only when allowHalted() is false; with it true, the
        // halted flag is ignored here.
        isHalted = contractData.halted() && (Control.instance().allowedFeatures().allowHalted() == false);
        // data type 6 is frozen market data
        boolean isFrozen = (dataType == 6);

        int valueColor = getMarketValueColor(mktValue, isHalted, isFrozen);

        // Background precedence is halted, then delayed, then default: a halted record with
        // dataType 1 gets m_haltedBgColor. With applyBackgroundColor() false, every row gets
        // TRANSPARENT.
        int bgColor = applyBackgroundColor() ? ( isHalted ? m_haltedBgColor : isDelay ? m_delayBgColor : m_defaultBgColor ) :
                TwsColor.TRANSPARENT;

        m_mktVal.setColors( valueColor, bgColor );

        // Skipped when pnl is null or the daily row was not created.
        if( pnl != null && m_pnl != null )
        {
            m_pnl.setText( getPnlString(contractData, BaseUtils.notNull( pnl ) ));

            int pnlColor = isHalted ? m_haltedColor: getPositionRelatedTextColor( isFrozen, pnl );

            m_pnl.setColors( pnlColor, bgColor );
        }

        String finalUpnl = getUpnlString( contractData, upnl );
        int upnlColor = isHalted ? m_haltedColor: getPositionRelatedTextColor( isFrozen, finalUpnl );
        setColorForPnl(m_upnl, finalUpnl, bgColor, upnlColor);

        String finalRpnl = getRpnlString( contractData, rpnl );
        int rpnlColor = getRpnlColor(finalRpnl, isHalted, isFrozen);
        setColorForPnl( m_rpnl, finalRpnl, bgColor, rpnlColor );
    }

    public String getMarketValueString(Record contractData, String mktValue) {
        return mktValue;
    }

    public String getAveragePriceString(Record contractData, String avgPx) {
        return avgPx;
    }

    public String getCostBasisString(Record contractData, String costBasis) {
        return costBasis;
    }

    public int getPnlViewId() {
        return R.id.daily_pnl;
    }

    public String getUpnlString(Record contractData, String upnlString) {
        return upnlString;
    }

    public String getRpnlString(Record contractData, String upnlString) {
        return upnlString;
    }

    public String getPnlString(Record contractData, String pnlString) {
        return pnlString;
    }

    /**
     * Halted overrides any sign-based color; otherwise the color comes from
     * getPositionRelatedTextColor with the frozen flag.
     */
    public int getRpnlColor( String rpnl, boolean isHalted, boolean isFrozen ) {
        return (isHalted ? m_haltedColor : getPositionRelatedTextColor( isFrozen, rpnl ));
    }

    public int getMarketValueColor( String mktValue, boolean isHalted, boolean isFrozen ) {
        return (isHalted ? m_haltedColor : getPositionRelatedTextColor( isFrozen, mktValue ));
    }

    /**
     * A null adapter is ignored. Colors are set before the text, and a null string goes through
     * BaseUtils.notNull first.
     */
    public final void setColorForPnl( StringSubAdapter panl, String pnl, int bgColor, int color )
    {
        if( panl != null )
        {
            panl.setColors( color, bgColor );
            panl.setText( BaseUtils.notNull( pnl ) );
        }
    }

    public LabelValueSubAdapter pnl()
    {
        return m_pnl;
    }

    public LabelValueSubAdapter mktVal()
    {
        return m_mktVal;
    }

    public LabelValueSubAdapter avgPx()
    {
        return m_avgPx;
    }

    public LabelValueSubAdapter cstBas()
    {
        return m_cstBas;
    }

    public LabelValueSubAdapter upnl()
    {
        return m_upnl;
    }

    public StringSubAdapter rpnl()
    {
        return m_rpnl;
    }
}
