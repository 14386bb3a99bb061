/*
 * Extends the simple position panel with a collapsible section, a two-column button grid, an
 * exit-strategy button, debug PnL info dialogs, italic styling for converted values and contract
 * clarification requests. The constructor wires listeners to views in the container and relies on
 * the base constructor having already created the value rows. update leaves text and colors to the
 * base, then shows or hides the position holder by whether the position is nonzero. It then
 * applies the typeface and requests clarification when the record carries a type. destroy releases
 * the clarification logic.
 */
package com.lannelor.activity.contractdetails;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.contractdetails2.AccountChangeAwareClickListener;
import com.lannelor.activity.contractdetails2.ICdSectionHelper;
import com.lannelor.activity.contractdetails2.PnLComputationBottomSheetFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Control;
import control.Record;

import crypto.ContractClarificationOrigin;

import portfolio.PartitionAllocation;
import portfolio.PartitionAllocationData;
import portfolio.PositionUtils;

abstract public class BasePositionWrapper extends BasePositionSimpleWrapper
{
    public final View m_container;
    public final View m_positionHolder;
    public final ICdSectionHelper m_contractDetailsActivity;

    public final ChevronView               m_expandButton;
    /**
     * Starts true, so the first click on the chevron or header collapses the section.
     */
    public       boolean                   m_expanded = true;
    public       RecyclerView              m_buttonsHolder;
    public final ButtonRecyclerViewAdapter m_adapter;
    public final Button                    m_exitStrategyBtn;
    public final ContractClarificationUILogic m_contractClarificationLogic;

    /**
     * Run when the exit-strategy button is clicked, through an AccountChangeAwareClickListener.
     */
    public abstract void onExitStrategy();

    public BasePositionWrapper( View container, ICdSectionHelper contractDetailsActivity ) {
        super( container );

        m_container = container;
        m_contractDetailsActivity = contractDetailsActivity;
        m_expandButton = (ChevronView) container.findViewById( R.id.position_expand_button );
        m_positionHolder = container.findViewById( R.id.position_holder );

        // Info icons and their click handlers exist only when debug PnL is allowed; the daily row
        // is skipped when the base left it null.
        if ( Control.instance().allowedFeatures().allowDebugPnl() ) {
            View.OnClickListener infoClick = this::handleInfoClick;
            avgPx().addInfoIcon();
            upnl().addInfoIcon();
            avgPx().parent().setOnClickListener( infoClick );
            upnl().parent().setOnClickListener( infoClick );
            if( pnl() != null ) {
                pnl().addInfoIcon();
                pnl().parent().setOnClickListener( infoClick );
            }
        }

        if ( m_expandButton != null) {
            // m_expandAction is a field initializer, which Java runs before this constructor body,
            // so it is already non-null here.
            m_expandButton.setOnClickListener( m_expandAction );
            View sectionHeader = container.findViewById( R.id.position_section_header );
            if ( sectionHeader != null) {
                sectionHeader.setOnClickListener( m_expandAction );
            }
        }

        m_buttonsHolder = container.findViewById( R.id.button_holder );
        // The layout must contain button_holder; without it findViewById returns null and this
        // call throws.
        m_buttonsHolder.setLayoutManager( new GridLayoutManager( container.getContext(), 2 ) );
        m_adapter = new ButtonRecyclerViewAdapter();
        m_buttonsHolder.setAdapter( m_adapter );
        // Inflated without a parent; this constructor sets its text and listener but does not
        // attach it to any view.
        m_exitStrategyBtn = (Button) contractDetailsActivity.getLayoutInflater().inflate( R.layout.contract_details_section_position_button, null );
        m_exitStrategyBtn.setText( R.string.EXIT_STRATEGY );
        m_exitStrategyBtn.setOnClickListener( new AccountChangeAwareClickListener( v -> onExitStrategy() ) );
        m_contractClarificationLogic = new ContractClarificationUILogic( container, -1 );
    }

    /**
     * Maps the clicked view's id to a one-letter model: unrl_pnl gives "U", daily_pnl "D", avg_px
     * "A", and any other id throws. No dialog opens until update has stored a record.
     */
    private void handleInfoClick( View view ) {
        String model;
        int id = view.getId();
        if( id == R.id.unrl_pnl )
            model = "U";
        else if( id == R.id.daily_pnl )
            model = "D";
        else if( id == R.id.avg_px )
            model = "A";
        else
            throw new IllegalArgumentException( "No field id exist to this view." );

        AbstractRecord contractData = m_record;
        if( contractData != null ) {
            createPnlDialog( model, contractData.conidExch() ).show( m_contractDetailsActivity.getSupportFragmentManager(), "" );
        }
    }

    public TwsBottomSheetDialogFragment createPnlDialog( String model, String conidEx ) {
        return PnLComputationBottomSheetFragment.newInstance( model, conidEx, null);
    }

    @Override
    public void update( Record contractData, int dataType, String pos, String avgPx, String mktValue, String pnl, String upnl, String costBas, String rpnl )
    {
        // Stores the record before calling the base update, which stores it again.
        record( contractData );

        super.update( contractData, dataType, pos, avgPx, mktValue, pnl, upnl, costBas, rpnl );

        if( m_positionHolder != null )
        {
            // Hidden on a zero position and shown otherwise, so it reappears when a later update
            // carries a nonzero position.
            if( PositionUtils.positionNotZero( pos ) == false )
            {
                m_positionHolder.setVisibility( View.GONE );
            }
            else
            {
                m_positionHolder.setVisibility( View.VISIBLE );
            }
        }

        // Italic marks values that went through base currency conversion. Records without the
        // conversion reset the style to normal.
        final int valueStyle = contractData.hasBaseValueConversion() ? Typeface.ITALIC : Typeface.NORMAL;
        mktVal().setTypefaceStyle( valueStyle );
        upnl().setTypefaceStyle( valueStyle );
        cstBas().setTypefaceStyle( valueStyle );
        // The realized and daily rows are null-checked here, unlike the three rows above.
        if( rpnl() != null ) rpnl().setTypefaceStyle( valueStyle );
        if( pnl() != null ) pnl().setTypefaceStyle( valueStyle );

        final String contractClarificationType = contractData.contractClarificationType();

        // A null clarification type skips the request.
        if ( BaseUtils.isNotNull( contractClarificationType ) ) {
            m_contractClarificationLogic.requestClarification( contractClarificationType, ContractClarificationOrigin.POSITION );
        }
    }

    public final View.OnClickListener m_expandAction = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            // Looked up on each click; if the wrapper view is absent nothing toggles and
            // m_expanded stays unchanged.
            View position_section_wrapper = m_container.findViewById( R.id.position_section_wrapper );

            if (position_section_wrapper != null ) {
                if (m_expanded) {
                    m_expanded = false;
                    position_section_wrapper.setVisibility( View.GONE );
                    m_expandButton.direction( Chevron.Direction.DOWN );
                }
                else {
                    m_expanded = true;
                    position_section_wrapper.setVisibility( View.VISIBLE );
                    m_expandButton.direction( Chevron.Direction.UP );
                }
            }
        }
    };

    /**
     * With an account id, returns that account's allocation pos, falling back to formattedPosition
     * when BaseUtils.isNull reports pos as null. It returns null when there is no allocation data
     * or no allocation for the account. Without an account id, it returns the record's overall
     * position.
     */
    public static String getPosition( Record contractData, String accountId ) {
        String position;
        if ( BaseUtils.isNotNull( accountId ) ) {
            final PartitionAllocationData partitionAllocationData = contractData.getPartitionAllocationData();
            final PartitionAllocation allocation = partitionAllocationData != null ? partitionAllocationData.getPartitionAllocation( accountId ) : null;
            position = allocation != null ? allocation.pos() : null;
            if (BaseUtils.isNull(position) && allocation != null)
                position = allocation.formattedPosition();
        } else {
            position = contractData.position();
        }
        return position;
    }

    /**
     * Releases the clarification logic created in the constructor.
     */
    public void destroy() {
        m_contractClarificationLogic.cleanUp();
    }

    public ButtonRecyclerViewAdapter buttonAdapter()
    {
        return m_adapter;
    }
}
