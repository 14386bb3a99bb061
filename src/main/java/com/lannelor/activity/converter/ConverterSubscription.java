/*
 * Subscription for the converter screen on top of BaseConverterSubscription: it follows account
 * changes, sends chart start and stop to a chart listener and passes order preview results to
 * ConverterFragment. preBind copies listeners from the new fragment and replays held state:
 * received currency lists, a pending account change, or the last impact response. An account
 * change that comes while no fragment is bound is recorded in m_accountChanged and applied at the
 * next preBind. The chart fragment's subscription is attached as a delegate.
 */
package com.lannelor.activity.converter;

import account.Account;
import account.IAccountListener;

import android.widget.Toast;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.connection.util.BaseUtils;

import control.Control;

import beltevia.AvailableCurrencyPair;
import beltevia.CurrencyBalance;

import orders.preview.OrderPreviewMessage;

import utils.S;

public class ConverterSubscription extends BaseConverterSubscription
{

    public ConverterChartFragmentSubscription                               m_chartFragmentSubscription;

    @Override public ConverterFragment   fragment()  { return (ConverterFragment) super.fragment(); }

    @Override public void fillDefaultAmount( boolean fromSide )  {
        // The default amount is 1 on whichever side was asked for.
        if(fromSide)
            fromAmount(1.);
        else
            toAmount(1.);
    }

    public void clearTransmitLock()  {
        super.clearTransmitLock();
        // After the base class clears the transmit lock, the fragment's slider is reset.
        resetScreen();
    }

    @Override public void onSubscribe()  {
        // The account listener is registered before the base subscription starts and removed
        // before it stops.
        Control.instance().addAccountListener( m_accountChangeListener );
        super.onSubscribe();
    }

    @Override public void onUnsubscribe()  {
        Control.instance().removeAccountListener( m_accountChangeListener );
        super.onUnsubscribe();
    }

    public void subscribeChart( CurrencyBalance from, CurrencyBalance to )  {
        S.log( "ConverterSubscription.subscribeChart: from=" + from + "; to=" + to + " selected=" + m_selectedCurrencyPair );
        // The chart follows m_selectedCurrencyPair; the from and to balances are only logged.
        if( m_chartListener != null )  {
            m_chartListener.startChart( m_selectedCurrencyPair );
        }
    }

    public void unsubscribeChart()  {
        S.log( "ConverterSubscription.unsubscribeChart() selectedCurrencyPair=" + m_selectedCurrencyPair );
        if( m_chartListener != null )  {
            // startChart(null) is the stop signal; ConverterChartFragment, for one, tears its
            // chart down on null.
            m_chartListener.startChart( null );
        }
    }


    public ConverterSubscription(  BaseSubscription.SubscriptionKey key  )  {
        super( key );
    }

    public interface IChartListener {
        public void startChart( AvailableCurrencyPair contract );
    }

    @Override public void preBind( IBaseFragment base )  {
        super.preBind( base );

        ConverterFragment f = fragment();
        if( f != null )  {
            // Listeners are taken again on every bind because each fragment instance supplies its
            // own.
            m_chartListener = f.chartListener();
            m_currencyPairListenerForTo     = f.currencyPairListenerForTo();
            m_currencyPairListenerForFrom   = f.currencyPairListenerForFrom();
            m_currencyPairDataListener      = f.currencyPairDataListener();

            // Currency lists already received are announced to the new fragment without a new
            // request.
            if( !m_fromCurrenciesSupported.isEmpty() )  m_currencyPairListenerForFrom.receivedCurrencies();
            if( !m_toCurrenciesSupported.isEmpty() )  m_currencyPairListenerForTo.receivedCurrencies();

            OrderPreviewMessage.OrderPreviewMessageResponse impactResponse = m_impactResponse;

            // A pending account change wins over held impact data: the fragment is reset and the
            // older preview is not shown.
            if( m_accountChanged )  {  m_accountChanged = false;
                Account aa = Control.instance().account();
                f.accountChanged( aa );
                f.reset();
            } else if( impactResponse != null && base instanceof ConverterFragment )  {
                f.showImpactData( impactResponse );
            }

            // Runs whether or not an account change or impact response was replayed.
            checkInTransmitState();
        }
    }

    @Override public void postUnbind( IBaseFragment base )  {
        super.postUnbind( base );
        // Only the two currency pair listeners are dropped; the chart and data listeners keep
        // pointing at the last fragment until the next preBind replaces them.
        m_currencyPairListenerForTo     = null;
        m_currencyPairListenerForFrom   = null;
    }


    @Override public void clearStateSync( StatefullSubscription.AbstractState state )  {
        // The state is tested before super.clearStateSync, while it is still the state being
        // cleared.
        if( currentState() instanceof StatefullSubscription.SyncMessageState )  resetScreen();
        super.clearStateSync( state );
    }


    @Override public void showImpactFailToast( final String error )  {
        // The toast is made on the UI thread through tryToRunInUI; an error that fails
        // BaseUtils.isNotNull falls back to the generic impact failure text.
        tryToRunInUI( new Runnable() { @Override public void run()  {  Toast.makeText( SharedFactory.getTwsApp().instance(),
                BaseUtils.isNotNull(error) ? error : L.getString( R.string.FAILED_TO_GET_IMPACT ),
                Toast.LENGTH_LONG ).show();
        } } );
    }

    @Override public void showImpactData( OrderPreviewMessage.OrderPreviewMessageResponse response )  {
        ConverterFragment f = fragment();
        // Impact data is shown only when the fragment is added and both currencies are set;
        // otherwise it is dropped here.
        if( f != null && f.isAdded() )  {  if( currenciesSet() )  f.showImpactData( response );  }
    }

    public void resetScreen()  {
        ConverterFragment f = fragment();
        if( f != null )  f.resetSlider();
    }


    public void clearImpactData()  {
        super.clearImpactData();
        ConverterFragment f = fragment();
        if( f != null )  f.clearImpactData();
    }

    public void setChartFragmentSubscription( ConverterChartFragmentSubscription chartFragmentSubscription )  {
        m_chartFragmentSubscription = chartFragmentSubscription;
        // Besides being stored, the chart fragment's subscription is registered as a delegate of
        // this one.
        addDelegate( chartFragmentSubscription );
    }

    public ConverterChartFragmentSubscription chartFragmentSubscription()  {
        return m_chartFragmentSubscription;
    }

    public IChartListener               m_chartListener;
    public boolean                      m_accountChanged;

    public IAccountListener m_accountChangeListener = new IAccountListener()  {
        // A bound fragment is updated and reset at once; with none bound the change is flagged for
        // the next preBind. Resubscribe happens in both cases.
        @Override public void accountSelected( Account aa )  {
            ConverterFragment f = fragment();
            if(f != null) {
                f.accountChanged( aa );
                f.reset();
            }else {
                m_accountChanged = true;
            }

            resubscribe();
        }
    };

}
