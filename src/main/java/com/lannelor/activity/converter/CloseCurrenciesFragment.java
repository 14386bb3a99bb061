/*
 * Fragment content for closing currencies. It wires the continue button, the commission text, two
 * manual time rows (order time and cancel time) and the account chooser. Each time row is a
 * CAPOrderTimeItem that is restored from the saved bundle or generated for the current account.
 * The item is then updated on account change, stored on save and has its dialog dismissed on
 * destroy. Opening the bottom sheet sends the selected currency names joined with commas, the
 * order origin from the arguments and both time values in milliseconds.
 */
package com.lannelor.activity.converter;

import account.Account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.melrelia.CAPOrderTimeItem;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.IManualOrderTimeAvailabilityProvider;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.connection.util.BaseUtils;

import control.Control;

import beltevia.CurrencyBalance;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class CloseCurrenciesFragment extends BaseCloseCurrenciesFragment<CloseCurrenciesActivity> implements IManualOrderTimeAvailabilityProvider, IPageConfigurable
{
    private View m_manualOrderTimeView;
    private CAPOrderTimeItem m_orderTimeControl;
    private View m_manualOrderCancelTimeView;
    private CAPOrderTimeItem m_orderCancelTimeControl;
    private View m_bottomPanelShadow;

    //region Init

    @Override
    public boolean isNewOrder()
    {
        return true;
    }

    @Override
    public int contentResId()
    {
        return R.layout.close_currencies;
    }

    @Override
    public void initSpecialUi( View contentView, Bundle savedInstanceState )
    {
        continueButton( (Button) contentView.findViewById( R.id.converter_btn ) );

        m_bottomPanelShadow = contentView.findViewById( R.id.bottom_panel_shadow );

        ConverterFragment.setCommissionCostsText( (TextView) contentView.findViewById( R.id.commission_costs ),
                m_bottomPanelShadow, BaseUIUtil.getColorFromTheme(contentView, R.attr.colorAccent), L.getString( R.string.CREATE_ORDERS_TO_ESTIMATE) );

        // Both rows are built before initAccountChooser, and callbackAccountChanged skips updates
        // while either control is still null.
        setupManualOrderTimeRow( contentView, savedInstanceState );
        setupManualOrderCancelTimeRow( contentView, savedInstanceState );

        initAccountChooser( contentView, false );
    }

    /**
     * Bundle keys that round-trip each row's stored string between onSaveInstanceGuarded and the
     * two setup methods.
     */
    private static final String MANUAL_ORDER_TIME_STATE = "com.lannelor.close.currencies.order.time.extra";
    private static final String MANUAL_ORDER_CANCEL_TIME_STATE = "com.lannelor.close.currencies.order.cancel.time.extra";

    private void setupManualOrderTimeRow( View contentView, Bundle savedInstanceState )
    {
        m_manualOrderTimeView = contentView.findViewById( R.id.cap_order_time );
        TextView rowTitleTxt = (TextView)m_manualOrderTimeView.findViewById( R.id.cap_row_label );
        rowTitleTxt.setText( R.string.MANUAL_ORDER_TIME );

        String savedTime = savedInstanceState != null ? savedInstanceState.getString( MANUAL_ORDER_TIME_STATE ) : null;
        m_orderTimeControl = new CAPOrderTimeItem( this, activity(), m_manualOrderTimeView, AOrderParamItem.OrderChangeCallback.DUMMY_CALLBACK );
        // A saved value restores the user's earlier entry, and otherwise a default is generated
        // for the current account.
        if( BaseUtils.isNotNull( savedTime ) )
        {
            m_orderTimeControl.restoreField( savedTime );
        }
        else
        {
            m_orderTimeControl.generateLabelValue( Control.instance().account() );
        }
    }

    private void setupManualOrderCancelTimeRow( View contentView, Bundle savedInstanceState )
    {
        m_manualOrderCancelTimeView = contentView.findViewById( R.id.cap_order_cancel_time );
        TextView rowTitleTxt = (TextView)m_manualOrderCancelTimeView.findViewById( R.id.cap_row_label );
        rowTitleTxt.setText( R.string.MANUAL_CANCEL_TIME );

        View itemInfoLayout = m_manualOrderCancelTimeView.findViewById( R.id.cap_item_info );
        itemInfoLayout.setVisibility( View.VISIBLE );
        // Only the cancel-time row shows this info icon, which opens a hint dialog.
        itemInfoLayout.setOnClickListener( v -> BaseUIUtil.createMessageDialog( activity(), R.string.CAP_ORDER_CANCEL_TIME_HINT, null ).show() );

        String savedTime = savedInstanceState != null ? savedInstanceState.getString( MANUAL_ORDER_CANCEL_TIME_STATE ) : null;
        m_orderCancelTimeControl = new CAPOrderTimeItem( this, activity(), m_manualOrderCancelTimeView, AOrderParamItem.OrderChangeCallback.DUMMY_CALLBACK );
        if( BaseUtils.isNotNull( savedTime ) )
        {
            m_orderCancelTimeControl.restoreField( savedTime );
        }
        else
        {
            m_orderCancelTimeControl.generateLabelValue( Control.instance().account() );
        }
    }

    @Override
    public void callbackAccountChanged( Account newAccount )
    {
        // The two controls are updated together, and only once both exist.
        if( m_orderTimeControl != null && m_orderCancelTimeControl != null )
        {
            m_orderTimeControl.accountChanged( newAccount );
            m_orderCancelTimeControl.accountChanged( newAccount );
        }
    }

    @Override
    public boolean isManualOrderTimeSupported()
    {
        return Account.isManualOrderTimeRequired( Control.instance().account() );
    }

    //endregion

    //region Close Currency bottom sheet

    @Override
    public void openCloseCurrencyBottomSheet()
    {
        StringBuilder currencies = new StringBuilder();
        // The selection comes from the shared subscription rather than from the adapter.
        List balances = getSubscription().selectedBalances();
        // When S.isNull reports no selection, an error is logged and no sheet opens.
        if (S.isNull( balances ))
        {
            S.err("Trying to open Close Currency bottom sheet w/o selection...");
            return;
        }
        // Each name is followed by a comma, so selecting X and Y gives "X,Y," with a trailing
        // comma.
        for (CurrencyBalance b : ((List<CurrencyBalance>)balances))
            currencies.append( b.currencyName() ).append( "," );
        // Dereferences both time controls, so initSpecialUi must have run before this is called.
        BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(
                activity(),
                getChildFragmentManager(),
                currencies.toString(),
                getArguments().getString( "com.lannelor.act.contractdetails.orderOrigin" ),
                m_orderTimeControl.getValuesInMilliSeconds(),
                m_orderCancelTimeControl.getValuesInMilliSeconds()
        );
    }

    //endregion

    @Override
    public void refreshViewsVisibility()
    {
        super.refreshViewsVisibility();

        if( m_manualOrderTimeView == null || m_manualOrderCancelTimeView == null )
            return; // manual order time rows are not set up yet

        // The time rows are shown only when the balances include a non-base currency, and then
        // only if the account requires manual order time.
        if(hasNonBaseCurrencies( getSubscription().currencyBalances() ))
        {
            BaseUIUtil.visibleOrGone(m_manualOrderTimeView, isManualOrderTimeSupported());
            BaseUIUtil.visibleOrGone(m_manualOrderCancelTimeView, isManualOrderTimeSupported());

            if( isManualOrderTimeSupported() )
            {
                // The shadow is shown when the rows are visible, and this branch never hides it.
                m_bottomPanelShadow.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            m_manualOrderTimeView.setVisibility(View.GONE);
            m_manualOrderCancelTimeView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceGuarded( @NonNull Bundle outState )
    {
        super.onSaveInstanceGuarded( outState );
        // Nothing is stored if the rows were never built, and on restore a missing value falls
        // back to a generated default.
        if( m_orderTimeControl != null && m_orderCancelTimeControl != null )
        {
            outState.putString( MANUAL_ORDER_TIME_STATE, m_orderTimeControl.getStringToStore() );
            outState.putString( MANUAL_ORDER_CANCEL_TIME_STATE, m_orderCancelTimeControl.getStringToStore() );
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Closes any open time-picker dialog when the fragment is destroyed.
        if( m_orderTimeControl != null )
            m_orderTimeControl.dismissDialog();

        if( m_orderCancelTimeControl != null )
            m_orderCancelTimeControl.dismissDialog();
    }

    @Override
    public List<PageConfigContext> configItemsList()
    {
        // The page config menu gets a single FAQ action that opens the close-currencies FAQ.
        List<PageConfigContext> res = new ArrayList<>();

        res.add( new PageConfigContext(
                R.string.FAQ,
                PageConfigContext.PageConfigType.ACTION,
                () -> FAQUtils.openFaq(
                        "all_close_nominal_fx",
                        L.getString( R.string.CLOSE_CURRENCIES_FAQ_HEADER ),
                        false),
                null,
                "FAQ",
                R.drawable.ic_help
        ));
        return res;
    }
}
