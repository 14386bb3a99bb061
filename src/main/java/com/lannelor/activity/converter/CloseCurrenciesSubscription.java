/*
 * Holds the cash balances of the current account for a currency-closing screen and passes loading
 * and arrival events to whichever fragment is bound. On subscribe it registers an account listener
 * and, when the current account passes isAccount(), asks CashPositionsDataManager for positions,
 * keeping the values of the returned map as a list. The fragment's callback is set in bind and
 * cleared in unbind, so every use of it is null-checked, and data that arrives while nothing is
 * bound stays in the list for the next fragment. An account change clears the selection, informs
 * the callback and resubscribes.
 */
package com.lannelor.activity.converter;

import account.Account;
import account.IAccountListener;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.activity.base.BaseSubscription;

import control.Control;

import beltevia.CashPositionsDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.S;

public class CloseCurrenciesSubscription extends BaseSubscription
{
    public IDataCallback                m_callback;
    public List                         m_currencyBalances;             // copy of CashPositionsDataManager data
    public List                         m_selectedBalances;

    /**
     * The selection is cleared before resubscribe because the chosen balances belong to the
     * previous account; resubscribe then requests positions for the new one.
     */
    public final IAccountListener       m_accountChangeListener = new IAccountListener()  {
        @Override public void accountSelected(Account account)  {
            selectedBalances( null );
            if( m_callback != null )  m_callback.accountChanged( account );
            resubscribe();
        }
    };

    public interface IDataCallback  {
        void loading( boolean b );
        void dataArrived();
        void accountChanged( Account account );
    }

    @Override public void bind( Activity a )  { }
    @Override public void unbind( Activity a )  { }

    public List currencyBalances()  { return m_currencyBalances; }
    public List selectedBalances()  { return m_selectedBalances; }
    public void selectedBalances( List v )  { m_selectedBalances = v; }

    public CloseCurrenciesSubscription( BaseSubscription.SubscriptionKey key )  {
        super( key, true );
        // Starts empty rather than null, so currencyBalances() can be read before the first result
        // arrives.
        m_currencyBalances = new ArrayList();
    }

    @Override public void bind( IBaseFragment f )  {
        // The cast requires the bound fragment to be a BaseCloseCurrenciesFragment; any other
        // fragment type throws ClassCastException here.
        m_callback = ((BaseCloseCurrenciesFragment) f.getFragment()).dataCallback();
        // When already subscribed, a newly bound fragment is told at once to read the held list,
        // which may still be empty if no result has come yet.
        if( subscribed() )  m_callback.dataArrived();
    }

    @Override public void unbind( IBaseFragment f )  {
        m_callback = null;
    }

    @Override public void onSubscribe()  {
        Control.instance().addAccountListener( m_accountChangeListener );
        Account acc = Control.instance().account();

        IBaseFragment f = fragment();
        if( f != null )  {  Fragment fr = f.getFragment();  if( fr instanceof BaseCloseCurrenciesFragment )
                                ((BaseCloseCurrenciesFragment)fr).refreshViewsVisibility();
        }

        // Positions are requested only for an account that passes isAccount(); otherwise nothing
        // loads and the list keeps its previous contents.
        if( acc != null && acc.isAccount() )  {
            showManualOrderTimeWarningIfNeeded( acc );

            if( m_callback != null )  m_callback.loading( true );

            CashPositionsDataManager.INSTANCE.subscribeToCashPositions( new CashPositionsDataManager.CashPositionsCallback() {

                @Override public void done( Object result )  {
                    Map data = (Map) result;
                    // A new list replaces the old one and only the map's values are kept, so a map
                    // of three entries yields a list of three balances.
                    m_currencyBalances = new ArrayList( data.values() );

                    if( m_callback != null )  {
                        m_callback.dataArrived();
                        m_callback.loading( false );
                    }
                }

                // On failure the previous list is kept; only the loading indicator is turned off.
                @Override public void fail( String message )  {  S.err( "currency data failed to retrieve" );
                       if( m_callback != null )  m_callback.loading( false );
                }
            } );
        }
    }

    @Override public void onUnsubscribe()  {
        Control.instance().removeAccountListener( m_accountChangeListener );
        // Removing the listener stops account changes from triggering resubscribe while
        // unsubscribed.
        CashPositionsDataManager.INSTANCE.unsubscribeFromCashPositions();
    }

    @Override public void cleanup( IBaseFragment f )  {
        selectedBalances( null );
        super.cleanup( f );
    }
}
