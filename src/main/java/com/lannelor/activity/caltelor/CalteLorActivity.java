/*
 * Hosts CalteLorFragment and fills a header with the symbol and first exchange read from the
 * launch intent's extras. The fragment receives those same extras as its arguments. An exchange
 * spinner is shown only when at least two exchanges were supplied. On every resume the spinner is
 * first set to the exchange the fragment's subscription already holds, and only then is the
 * selection listener attached, which forwards user picks to the fragment's onExchangeChanged.
 * Toolbar navigation and system back both finish with RESULT_CANCELED, and getStartActivityIntent
 * builds the matching launch intent.
 */
package com.lannelor.activity.caltelor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.List;

/**
 * Screen for choosing a future spread: a header with symbol and exchange, an exchange spinner, and
 * the hosted CalteLorFragment.
 */
public class CalteLorActivity extends BaseSingleFragmentActivity< CalteLorFragment > {
    
    /**
     * Assigned in onCreateGuarded and cleared in onDestroyGuarded; it can be null when
     * findViewById finds no such view, a case initExchangeSpinner logs.
     */
    @Nullable
    private Spinner m_exchangeSpinner;

    @Override public boolean supportsWideScreen() {
        return true;
    }
    
    @Override public boolean supportsTheming() {
        return true;
    }
    
    @Override public int customTitleLayoutId() {
        return R.layout.window_title_future_spread;
    }
    
    /**
     * Config items appear only when allowFeedback() is true.
     */
    @Override public boolean configItemsPresent() {
        return allowFeedback();
    }

    @NonNull
    @Override public View.OnClickListener getSearchClickListener() {
        return v -> inlineSearch();
    }

    /**
     * The fragment's createSubscription throws when its arguments are null, so these extras are
     * what make the subscription possible.
     */
    @Override public CalteLorFragment createFragment() {
        CalteLorFragment fragment = new CalteLorFragment();
        fragment.setArguments( getIntent().getExtras() );
        return fragment;
    }
    
    @Override public void onCreateGuarded( Bundle savedInstanceState ) {
        super.onCreateGuarded( savedInstanceState );
    
        TwsToolbar toolbar = getTwsToolbar();
        if( toolbar != null ) {
            toolbar.getNavigationView().setOnClickListener( v -> {
                setResult( Activity.RESULT_CANCELED );
                finish();
            } );
        }
    
        TextView symbolView = findViewById( R.id.symbol );
        TextView exchangeView = findViewById( R.id.exchange );
        Bundle extras = getIntent().getExtras();
        // Key written by getStartActivityIntent; without extras the symbol stays null and the
        // header shows no text.
        String symbolText = extras != null ? extras.getString( "com.lannelor.activity.symbol" ) : null;
        List< String > exchanges = CalteLorUtils.getExchangesFromBundle( extras );
        symbolView.setText( symbolText );
    
        BaseUIUtil.accessabilityDescription( symbolView, symbolText, "SYMBOL" );
    
        // With an empty list the exchange header is left as inflated, while the spinner is still
        // initialised (and hidden) below.
        if( !exchanges.isEmpty() ) {
            String exchangeText = exchanges.get( 0 );
        
            exchangeView.setText( exchangeText );
        
            BaseUIUtil.accessabilityDescription( exchangeView, exchangeText, "EXCHANGE" );
        }
    
        m_exchangeSpinner = findViewById( R.id.exchange_spinner );
        initExchangeSpinner( m_exchangeSpinner, getContext(), exchanges );
    
        BaseUIUtil.accessabilityDescription( m_exchangeSpinner, null, "EXCHANGE_SPINNER" );
    }
    
    /**
     * Listener and adapter are detached before the base teardown, so the spinner no longer holds
     * references to this activity or the exchange list.
     */
    @Override public void onDestroyGuarded() {
        if( m_exchangeSpinner != null ) {
            m_exchangeSpinner.setOnItemSelectedListener( null );
            m_exchangeSpinner.setAdapter( null );
            m_exchangeSpinner = null;
        }
        super.onDestroyGuarded();
    }

    @Override public void onBackPressed() {
        setResult( RESULT_CANCELED );
        finish();
    }

    /**
     * The selection is restored from the subscription before the listener is attached; each resume
     * installs a new listener that replaces the previous one.
     */
    @Override public void onResumeGuarded() {
        super.onResumeGuarded();
        if( m_exchangeSpinner != null ) {
            setSelectedExchangeInSpinner();
            m_exchangeSpinner.setOnItemSelectedListener(
                new Spinner.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                        AdapterView< ? > parent,
                        View view,
                        int position,
                        long id
                    ) { onExchangeChanged(); }
                    
                    @Override public void onNothingSelected( AdapterView< ? > parent ) {}
                }
            );
        }
    }
    
    /**
     * Logs and returns when the spinner is null. With one exchange, or none, the spinner is hidden
     * and gets no adapter; with two or more, an adapter over the list is attached and the spinner
     * is made visible.
     */
    private void initExchangeSpinner(
        Spinner spinner, Context context, List< String > exchanges
    ) {
        if( spinner == null ) {
            this.logger().err( ".initExchangeSpinner Exchange spinner is not initialized!" );
        } else {
            // The view's own position is not saved or restored; the selection always comes from
            // the subscription in onResumeGuarded.
            spinner.setSaveEnabled( false );
            
            if( exchanges.size() < 2 ) {
                spinner.setVisibility( View.GONE );
            } else {
                ArrayAdapter< String > exchangeAdapter =
                    new ArrayAdapter<>(
                        context,
                        R.layout.combo_exch_select_spinner_item,
                        exchanges
                    )
                ;
                exchangeAdapter
                    .setDropDownViewResource( R.layout.support_simple_spinner_dropdown_item );
                spinner.setAdapter( exchangeAdapter );
                spinner.setVisibility( View.VISIBLE );
            }
        }
    }
    
    /**
     * Forwards the selected item only when both spinner and fragment exist and the item is
     * non-null; the fragment itself ignores an exchange equal to the one already selected.
     */
    private void onExchangeChanged() {
        final CalteLorFragment fragment = fragment();
        final Spinner spinner = m_exchangeSpinner;
    
        if( spinner != null && fragment != null ) {
            final String strSel = (String) spinner.getSelectedItem();
            if( BaseUtils.isNotNull( strSel ) ) {
                fragment.onExchangeChanged( strSel );
            }
        }
    }
    
    /**
     * Called only from onResumeGuarded after the spinner null check. Scans for the first item
     * equal to the subscription's selected exchange, which must be non-null because equals is
     * called on it. A hidden spinner has no adapter, so getCount is 0 and nothing is selected; no
     * match leaves the selection unchanged.
     */
    private void setSelectedExchangeInSpinner() {
        final CalteLorFragment fragment = fragment();
        if( fragment == null ) {
            return;
        }

        final CalteLorSubscription subscription = fragment.getSubscription();
        if( subscription == null ) {
            return;
        }

        final String selExchange = subscription.selectedExchange();
        final Spinner spinner = m_exchangeSpinner;

        for( int i = 0; i < spinner.getCount(); i++ ) {
            if( selExchange.equals( spinner.getItemAtPosition( i ) ) ) {
                // Passing false selects the item without animating.
                spinner.setSelection( i, false );
                break;
            }
        }
    }
    
    /**
     * Target of the search click listener returned by getSearchClickListener.
     */
    private void inlineSearch() {
        startActivity(
            CalteLorUtils.createInlineSearchIntentForFutCombo( this )
        );
    }
    
    /**
     * Writes the extras that onCreateGuarded and the fragment's params read back; the exchange
     * list is stored as a String array. requestCode is only stored as an extra under the counter
     * key, and the intent is returned without starting anything.
     */
    public static Intent getStartActivityIntent(
        @NonNull final Context context,
        @NonNull final String conidEx,
        @NonNull final List< String > exchanges,
        @NonNull final String symbol,
        final boolean targetTypeSelectContract,
        final int requestCode
    ) {
        final Intent intent = new Intent();
    
        intent.putExtra( "com.lannelor.activity.conidExchange", conidEx );
        intent.putExtra( "com.lannelor.activity.exchangelist", exchanges.toArray( new String[]{} ) );
        intent.putExtra( "com.lannelor.activity.symbol", symbol );
        intent.putExtra( "com.lannelor.selectcontract.target.activity", targetTypeSelectContract );
        intent.putExtra( "com.lannelor.intent.counter", requestCode );
    
        intent.setClass( context, CalteLorActivity.class );
    
        return intent;
    }
}
