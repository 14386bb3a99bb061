/*
 * Shows the contracts held by a CalteLorSubscription in a RecyclerView through FrontMonthAdapter,
 * with a loading sign visible until data is present. The subscription is built from the fragment's
 * arguments. setData swaps in a new adapter once data exists. Choosing a contract records it on
 * the subscription and opens a bottom sheet. A change of exchange clears the selection, empties
 * the list, shows the loading sign and asks the subscription to reload. The layout manager's
 * scroll state is saved under FRONTSTATE and restored only when data already exists at view
 * creation.
 */
package com.lannelor.activity.caltelor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.caltelor.ContractData;
import com.lannelor.shared.caltelor.FrontMonthAdapter;
import com.lannelor.shared.caltelor.CalteLorUIState;

import java.util.List;

import org.json.JSONException;

public class CalteLorFragment
extends BaseFragment< CalteLorSubscription >
implements FrontMonthAdapter.IContractChooseListener {
    
    /**
     * Bundle key for the layout manager's saved scroll state.
     */
    private static final String FRONTSTATE = "frontstate";
    
    /**
     * Null outside the view's lifetime; scrollTo dereferences it without a check, so it must only
     * be called while the view exists.
     */
    private LinearLayoutManager m_layoutManager;
    
    @Nullable
    private RecyclerView m_recyclerView;
    @Nullable
    private View m_loadingSign;
    @Nullable
    private FrontMonthAdapter m_adapter;
    
    public CalteLorFragment() {}
    
    @Override public View onCreateViewGuarded(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate( R.layout.futures_spread_fragment, container, false );
    }
    
    @Override public boolean supportsWideScreen() { return true; }
    
    /**
     * No work here; all view and subscription setup happens in onViewCreatedGuarded.
     */
    @Override
    public void onCreateGuarded( @NonNull Bundle savedInstanceState ) {
    }
    
    @Override public void onViewCreatedGuarded(
        @NonNull View view, Bundle savedInstanceState
    ) throws JSONException {
        super.onViewCreatedGuarded( view, savedInstanceState );
    
        m_loadingSign = view.findViewById( R.id.loadingSign );
        // Visible from the start; only setData hides it.
        m_loadingSign.setVisibility( View.VISIBLE );
        m_recyclerView = view.findViewById( R.id.spreads_recycler_view );

        m_layoutManager = new LinearLayoutManager( requireContext() );
        m_recyclerView.setOverScrollMode( RecyclerView.OVER_SCROLL_IF_CONTENT_SCROLLS );
        m_recyclerView.setLayoutManager( m_layoutManager );

        // Turning off change animations makes rows updated by notifyDataSetChanged rebind in place
        // without the change cross-fade.
        final RecyclerView.ItemAnimator itemAnimator = m_recyclerView.getItemAnimator();
        if( itemAnimator instanceof SimpleItemAnimator ) {
            ( (SimpleItemAnimator) itemAnimator ).setSupportsChangeAnimations( false );
        }
        
        CalteLorSubscription subscription = getOrCreateSubscription();
        
        // When data already exists, the list is built at once and the scroll position is restored;
        // otherwise the loading sign stays until setData is called.
        if( subscription.getCalteLorData() != null ) {
            setData();
            if( savedInstanceState != null ) {
                m_layoutManager.onRestoreInstanceState(
                    savedInstanceState.getParcelable( FRONTSTATE )
                );
            }
        }
    }
    
    /**
     * Drops view references after the base teardown and detaches the adapter from the list.
     */
    @Override public void onDestroyViewGuarded() {
        super.onDestroyViewGuarded();
        
        m_adapter = null;
        m_loadingSign = null;
        m_layoutManager = null;

        if( m_recyclerView != null ) {
            m_recyclerView.setAdapter( null );
            m_recyclerView = null;
        }
    }
    
    /**
     * Uses createSubscriptionKey() rather than the passed key, and requires arguments, which the
     * activity supplies from its intent extras.
     */
    @Override public CalteLorSubscription createSubscription(
        BaseSubscription.SubscriptionKey key, Object... params
    ) {
        final Bundle bundle = getArguments();
    
        if( bundle == null ) {
            throw new IllegalArgumentException(
                "Can not create " + CalteLorSubscription.class.getSimpleName()
            );
        } else {
            return new CalteLorSubscription(
                createSubscriptionKey(),
                CalteLorParams.Companion.fromBundle( bundle )
            );
        }
    }
    
    /**
     * Scroll state is written before the base class saves its own state.
     */
    @Override public void onSaveInstanceGuarded( @NonNull Bundle outState ) {
        if( m_layoutManager != null ) {
            outState.putParcelable(
                CalteLorFragment.FRONTSTATE,
                m_layoutManager.onSaveInstanceState()
            );
        }
    
        super.onSaveInstanceGuarded( outState );
    }
    
    /**
     * The contract id is stored first, and the value read back from the subscription is what the
     * bottom sheet receives.
     */
    @Override public void onContractChosen( ContractData contract ) {
        CalteLorSubscription subscription = getSubscription();
    
        if( subscription != null ) {
            subscription.selectedContract( contract.contractId() );
        
            CalteLorBottomSheetDialogFragment
                .newInstance( contract, subscription.selectedContract() )
                .show( getChildFragmentManager(), "CalteLorBottomSheetDialogFragment" )
            ;
        }
    }
    
    /**
     * Scrolls only when pos is at or past the last fully visible row: with row 7 last fully
     * visible, pos 9 scrolls while pos 3 does nothing. If no row is fully visible, end is -1 and
     * any non-negative pos scrolls.
     */
    @Override public void scrollTo( int pos ) {
        int end = m_layoutManager.findLastCompletelyVisibleItemPosition();
        if( end <= pos ) {
            m_layoutManager.scrollToPosition( pos );
        }
    }
    
    /**
     * Falls back to a fresh CalteLorUIState when there is no subscription.
     */
    @Override public CalteLorUIState getUIState() {
        final CalteLorSubscription subscription = getSubscription();
        if( subscription != null ) {
            return subscription.getUIState();
        }
        return new CalteLorUIState();
    }
    
    /**
     * Returns early on null data, leaving the loading sign up. Each call builds a new adapter over
     * the data and the subscription's UI state, so earlier highlight state carried by the old
     * adapter is not reused.
     */
    public void setData() {
        final List data = getSubscription().getCalteLorData();
        if( data == null ) {
            return;
        }
    
        m_loadingSign.setVisibility( View.GONE );
        m_adapter = new FrontMonthAdapter( data, this, getSubscription().getUIState() );
        m_recyclerView.setAdapter( m_adapter );
    }
    
    /**
     * Ignores the exchange the subscription already has selected. Otherwise the selection is
     * cleared while the old adapter is still attached, the list is emptied and the loading sign
     * shown before the subscription is told to switch.
     */
    public void onExchangeChanged( String exchange ) {
        if( !exchange.equals( getSubscription().selectedExchange() ) ) {
            clearSelected();
            m_recyclerView.setAdapter( null );
            m_loadingSign.setVisibility( View.VISIBLE );
        
            getSubscription().onExchangeChanged( exchange );
        }
    }
    
    /**
     * Clears the highlight in the adapter, redraws the list, then drops the selected contract from
     * the subscription.
     */
    public void clearSelected() {
        if( m_adapter != null ) {
            m_adapter.dropHighlightedContract();
            m_adapter.notifyDataSetChanged();
        }

        m_recyclerView.invalidate();

        final CalteLorSubscription subscription = getSubscription();
        if( subscription != null ) {
            subscription.clearSelectedContract();
        }
    }
}
