/*
 * Backs the live orders page. The constructor builds a table model for a contract with the field
 * list from mdFlags(). The model's logic inserts synthetic rows around the real orders: OCA group
 * headers, an attribution row and a contract clarification row. It strips them again before the
 * next pass. Subscribing and unsubscribing start and stop the model's data, and cleanup destroys
 * the model. Fragments bind and unbind the table around this subscription. Two cancel processors
 * report results through the shared message state, and the by-conid one can also trigger the
 * finish-activity state.
 */
package com.lannelor.activity.liveorders;

import amc.datamodel.orders.ContractLiveOrdersLogic;
import amc.datamodel.orders.LiveOrdersLogic;
import amc.datamodel.orders.SymbolFilter;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.orders.OrderListUtils;
import com.lannelor.activity.portfolio.OCAOrderRowHeaderData;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrderContractClarificationRow;
import com.lannelor.shared.activity.liveorders.LiveOrderGfisRow;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.liveorders.LiveOrdersOCAGroupRow;
import com.lannelor.shared.persistent.Config;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.ContractDetailsOpenLogic;

import control.AllowedFeatures;
import control.Control;

import crypto.ContractClarificationManager;
import crypto.ContractClarificationOrigin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mktdata.MktDataField;

import orders.CancelOrderMessage;
import orders.ICancelOrderProcessor;
import orders.LiveOrderStatusFilterFlagType;
import orders.OrderDataRecord;

import utils.ArrayUtils;
import utils.S;

/**
 * Subscription for Live Orders page.
 */
public class LiveOrdersSubscription extends OrdersTradesBaseSubscription {

    /**
     * Base market data fields, 15 in all. Arrays.asList gives a fixed-size list, so mdFlags()
     * copies it before adding optional fields; adding to this list directly would throw
     * UnsupportedOperationException.
     */
    public static final List MD_FLAGS = Arrays.asList(
        MktDataField.MARKET_DATA_AVAILABILITY,
        MktDataField.SYMBOL,
        MktDataField.CONTRACT_DESCRIPTION_1,
        MktDataField.CONTRACT_DESCRIPTION_2,
        MktDataField.LISTING_EXCHANGE,
        MktDataField.WIDE_PRICE_ATTRIBUTES,
        MktDataField.CONTRACT_DESCRIPTION_4,
        MktDataField.BID_PRICE,
        MktDataField.ASK_PRICE,
        MktDataField.SEC_TYPE,
        MktDataField.PRICE_RENDIRING_HINT,
        MktDataField.EXTERNAL_POSITION_HOLDER,
        MktDataField.CONTRACT_CLARIFICATION_TYPE,
        MktDataField.DIRECTED_EXCHANGE,
        MktDataField.IS_EVENT_TRADING
    );

    /**
     * Shared sink for user-visible text, used by the model's showUserMsg and by both cancel
     * processors.
     */
    public final StatefullSubscription.UserMessageState m_messageState = new StatefullSubscription.UserMessageState();
    public final ICancelOrderProcessor m_orderCancelProcessor = new CancelOrderProcessor();
    /**
     * Built with exitOnDone set, so a cancel that returns no message text finishes the activity
     * through m_finishActivityState.
     */
    public final ICancelOrderProcessor m_orderCancelByConidProcessor = new CancelOrderProcessor( true );
    public final StatefullSubscription.FinishActivityState m_finishActivityState = new StatefullSubscription.FinishActivityState();

    /**
     * Intent of an order waiting to be cancelled; it stays null until set through
     * intentOfOrderToCancel(Intent).
     */
    public Intent m_intentOfOrderToCancel = null;

    /**
     * Builds a fresh list on each call, so config changes show up the next time it is called.
     * Example: with both futureRoll and showCompanyName on, the result is the 15 base fields, then
     * EXPIRY_TYPE, then COMPANY_NAME, for 17 fields.
     */
    public static List mdFlags() {
        final List fields = new ArrayList<>( MD_FLAGS );
        if ( Config.INSTANCE.futureRoll() ) {
            fields.add( MktDataField.EXPIRY_TYPE );
        }
        if ( Config.INSTANCE.showCompanyName() ) {
            fields.add( MktDataField.COMPANY_NAME );
        }
        return fields;
    }

    public final ContractLiveOrdersTableModel m_model;

    public ContractLiveOrdersTableModel model() { return m_model; }

    /**
     * The model is built unsorted (SORT_NONE) with the current mdFlags() result. Because
     * LiveOrdersTableModel is an inner class, it is bound to this subscription instance.
     */
    public LiveOrdersSubscription( final ConidEx conidEx, final BaseSubscription.SubscriptionKey key ) {
        super( key );
        m_model = new LiveOrdersTableModel( conidEx, mdFlags(), LiveOrdersLogic.SORT_NONE );
    }

    /**
     * Non-static so that model callbacks such as showUserMsg can reach the outer subscription's
     * message state.
     */
    public class LiveOrdersTableModel extends ContractLiveOrdersTableModel {

        public LiveOrdersTableModel( final ConidEx conidEx, final List fields, final int sortOrder ) {
            super( conidEx, fields, sortOrder );
        }

        @Override
        public void showUserMsg( final String msg ) {
            m_messageState.showMessage( msg );
        }

        @Override
        public long ordersFlags() {
            // Starts from the superclass flags and ORs in a fixed mask. The OCA mask is added only
            // when AllowedFeatures.s_allowOCAOrders.simulated(true) is true.
            long flags = super.ordersFlags();
            flags |= 0x803908L;
            if ( AllowedFeatures.s_allowOCAOrders.simulated( true ) ) {
                flags |= 0x2000008000000L;
            }
            return flags;
        }

        @Override
        public String loggerName() {
            return "LiveOrdersTableModel";
        }

        @Override
        public ContractLiveOrdersLogic createLogicInstance( final ConidEx conidEx, final List fields,
            final int sortOrder )
        {
            // ordersFlags() is evaluated once here and passed into the logic, so its value is
            // fixed for the life of this logic instance. The status filter is read from shared
            // preferences at the same moment.
            return new ContractLiveOrdersLogic(
                this, this, conidEx, ordersFlags(), fields, sortOrder, requestType(), serverIdPrefix(),
                    false, LiveOrderStatusFilterFlagType.getBySharedPref()
            ) {
                // Null until a clarifiable order is seen and ContractClarificationManager allows a
                // request; addFakeRow replaces it on each such pass.
                public LiveOrderContractClarificationRow m_contractClarificationRow;
                public final LiveOrderGfisRow m_gfisRow = new LiveOrderGfisRow();
                public final List m_ocaGroupRowList = new ArrayList();

                // Undoes addFakeRow before the real rows are rebuilt. Clearing m_ocaGroupRowList
                // keeps OCA headers from the previous pass from being removed twice or building
                // up.
                @Override
                public void removeFakeRow( final List rows ) {
                    if ( m_contractClarificationRow != null ) {
                        rows.remove( m_contractClarificationRow );
                    }
                    rows.remove( m_gfisRow );
                    rows.removeAll( m_ocaGroupRowList );
                    m_ocaGroupRowList.clear();
                    super.removeFakeRow( rows );
                }

                @Override
                public void addFakeRow( final List rows ) {
                    // Each header goes in at minIndex plus the number of headers already inserted,
                    // because every insertion shifts later rows down by one. Example, with groups
                    // listed in ascending minIndex: for groups at minIndex 0 and 3, the first
                    // header lands at 0. The original row 3 is now at 4, so the second header
                    // lands at 3 + 1 = 4, right before it.
                    final List ocaGroups = OrderListUtils.getOCAOrderRowHeaderData( rows );
                    for ( int index = 0; index <= ocaGroups.size() - 1; index++ ) {
                        final OCAOrderRowHeaderData ocaGroupData = ( OCAOrderRowHeaderData ) ocaGroups.get( index );
                        final LiveOrdersOCAGroupRow ocaGroupRow = new LiveOrdersOCAGroupRow(
                            ocaGroupData.getOcaGroupId(), (List) ocaGroupData.getOcaLegSymbolList()
                        );
                        m_ocaGroupRowList.add( ocaGroupRow );
                        rows.add( ocaGroupData.getMinIndex() + index, ocaGroupRow );
                    }
                    // Appended after the OCA headers. The isEmpty check also covers the case where
                    // no OCA headers were added.
                    if ( Control.instance().allowedFeatures().showGfisAttribution() && !rows.isEmpty() ) {
                        // do not append gfis row when no orders are present
                        rows.add( m_gfisRow );
                    }
                    // Auxiliary rows are dropped before record() is read, so only real order rows
                    // decide whether a clarification row appears.
                    final List clarifiableRows = ArrayUtils.filter( rows, row -> {
                        final LiveOrderRow orderRow = ( LiveOrderRow ) row;
                        if ( orderRow.auxiliary() ) {
                            return false;
                        }
                        final String type = orderRow.record().contractClarificationType();
                        return BaseUtils.isNotNull( type );
                    });
                    // Only the first clarifiable row's type is used, so at most one clarification
                    // row is added per pass.
                    if ( S.isNotNull( clarifiableRows ) ) {
                        final String type = ( ( LiveOrderRow ) clarifiableRows.get( 0 ) )
                                .record()
                                .contractClarificationType();
                        if ( ContractClarificationManager
                                .getInstance()
                                .canBeRequested( type, ContractClarificationOrigin.POSITION )
                        ){
                            // The callback looks up the row's current position in the model. An
                            // index of -1 means the row is already gone and nothing happens;
                            // otherwise remove deletes the row, and false only refreshes it.
                            m_contractClarificationRow = new LiveOrderContractClarificationRow( type, remove -> {
                                final int rowIndex = LiveOrdersTableModel.this.rows().indexOf( m_contractClarificationRow );
                                if ( rowIndex != -1 ) {
                                    if ( remove ) {
                                        LiveOrdersTableModel.this.removeItem( rowIndex );
                                    } else {
                                        LiveOrdersTableModel.this.fireRowUpdated( rowIndex );
                                    }
                                }
                            });
                            rows.add( m_contractClarificationRow );
                        }
                    }
                    // The superclass runs after the local synthetic rows have been added, so it
                    // sees the full list.
                    super.addFakeRow( rows );
                }

                // Returning false keeps destroy from unsubscribing the logic; data is stopped
                // through onUnsubscribe via m_model.unsubscribeData().
                @Override
                public boolean unsubscribeOnDestroy() {
                    return false;
                }
            };
        }
    }

    /**
     * The fragment must be an OrdersFragment; any other IBaseFragment fails the cast with
     * ClassCastException.
     */
    @Override
    public void preBind( final IBaseFragment fragment ) {
        ( ( OrdersFragment ) fragment ).bindTable();
    }

    @Override
    public void postUnbind( final IBaseFragment fragment ) {
        ( ( OrdersFragment ) fragment ).unbindTable();
    }

    /**
     * The base subscription starts first, then model data. The manual order time warning is
     * checked against the account current at subscribe time.
     */
    @Override
    public void onSubscribe() {
        super.onSubscribe();
        m_model.subscribeData();
        showManualOrderTimeWarningIfNeeded( Control.instance().account() );
    }

    @Override
    public void onUnsubscribe() {
        super.onUnsubscribe();
        m_model.unsubscribeData();
    }

    /**
     * The model is destroyed before the base cleanup runs with the fragment.
     */
    @Override
    public void cleanup( final IBaseFragment fragment ) {
        m_model.destroy();
        super.cleanup( fragment );
    }

    /**
     * Returns true only when the new filter differs from the current one by BaseUtils.equals; an
     * equal filter leaves state untouched and returns false.
     */
    @Override
    public boolean setFilter( final SymbolFilter symbolFilter, final boolean filterTypeChanged ) {
        logger().log( "setFilter " + symbolFilter );
        if ( !BaseUtils.equals( filter(), symbolFilter ) ) {
            filter( symbolFilter );
            return true;
        }
        return false;
    }

    /**
     * The model takes the new contract first, then resubscribe() restarts data so the table
     * reflects it.
     */
    public void changeConidEx( final ConidEx newConidEx ) {
        logger().log( ".changeConidEx new ConidEx = " + newConidEx );
        m_model.conidEx( newConidEx );
        resubscribe();
    }

    /**
     * Does nothing when there is no activity or it is finishing. Otherwise it opens details for
     * the order's contract and security type with a new hourglass state.
     */
    public void openContractDetails( final OrderDataRecord record ) {
        final FragmentActivity activity = ( FragmentActivity ) activity();
        if ( activity != null && !activity.isFinishing() ) {
            new ContractDetailsOpenLogic().open(
                new StatefullSubscription.MdRequestHourglassState(),
                activity,
                record.conidExch(),
                record.secType(),
                null,
                false,
                false
            );
        }
    }

    public Intent intentOfOrderToCancel() { return m_intentOfOrderToCancel; }

    public void intentOfOrderToCancel( final Intent intentOfOrderToCancel ) { m_intentOfOrderToCancel = intentOfOrderToCancel; }

    public ICancelOrderProcessor orderCancelByConidProcessor() { return m_orderCancelByConidProcessor; }

    public ICancelOrderProcessor orderCancelProcessor() { return m_orderCancelProcessor; }

    /**
     * Callback for cancel requests. The two instances differ only in m_exitOnDone.
     */
    public final class CancelOrderProcessor implements ICancelOrderProcessor {

        /* Finish the activity when the cancel completes without a message */
        public final boolean m_exitOnDone;

        public CancelOrderProcessor() {
            this( false );
        }

        public CancelOrderProcessor( final boolean exitOnDone ) {
            m_exitOnDone = exitOnDone;
        }

        /**
         * Message text takes priority: when present it is shown and the activity stays open. Only
         * when there is no text and m_exitOnDone is set does the activity finish. With neither,
         * nothing visible happens.
         */
        @Override
        public void onOrderCancelled( final CancelOrderMessage message ) {
            final String text = message.text();
            if ( logger().extLogEnabled() ) {
                logger().debug( "CancelOrderProcessor.requestCancelOrder OK: " + text + ", failureList=" + message.failureList() );
            }
            if ( BaseUtils.isNotNull( text ) ) {
                m_messageState.showMessage( text );
            } else if ( m_exitOnDone ) {
                m_finishActivityState.startAction();
            }
        }

        /**
         * Failures always show the reason and never finish the activity, whatever m_exitOnDone is
         * set to.
         */
        @Override
        public void fail( final String reason ) {
            logger().err( "CancelOrderProcessor.fail Order cancel failed: " + reason );
            m_messageState.showMessage( reason );
        }
    }
}
