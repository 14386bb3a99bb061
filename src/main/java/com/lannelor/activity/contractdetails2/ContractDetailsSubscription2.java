/*
 * Holds the live state behind a contract-details screen. It owns an orders table model, lazily
 * created section subscriptions, REST web-app section subscriptions, and optional
 * performance-details and fund-description subscriptions. Each child is registered with
 * addDelegate when created and removed with removeDelegate when dropped. Subscribing starts the
 * orders model after the base subscription, and unsubscribing stops orders before the base and
 * web-app sections. The constructor registers the instance with SubscriptionMgr, so
 * locateChartSubscription can later find its chart by activity class name and id. Combo
 * partial-close legs are parsed from a JSON string and cached until that string changes.
 */
package com.lannelor.activity.contractdetails2;

import amc.datamodel.orders.ContractLiveOrdersLogic;
import amc.persistent.QuotePersistentItem;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.funddescription.FundDescriptionWebAppSubscription;
import com.lannelor.activity.performancedetails.PerformanceDetailsWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSectionSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSectionWrapper;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel;
import com.lannelor.shared.activity.liveorders.LiveOrderRow;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Control;
import control.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mktdata.MktDataField;

import orders.OrdersStatusFilter;

import org.json.JSONException;
import org.json.JSONObject;

import portfolio.PositionUtils;

import utils.NamedLogger;
import utils.S;

public abstract class ContractDetailsSubscription2 extends BaseContractDetailsSubscription
{

	public static final NamedLogger LOG = new NamedLogger( "ContractDetailsSubscription2: " );
	/**
	 * Market-data fields requested for each order row; the constructor copies them into a new
	 * ArrayList so the model never holds this fixed-size list.
	 */
	public static final List ORDERS_MD_FLAGS = Arrays.asList( MktDataField.SYMBOL, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2,
			MktDataField.LISTING_EXCHANGE, MktDataField.WIDE_PRICE_ATTRIBUTES, MktDataField.CONTRACT_DESCRIPTION_4, MktDataField.SEC_TYPE,
			MktDataField.IS_EVENT_TRADING );

	// orders discovery
	public final ContractLiveOrdersTableModel m_model;

	// partial close side
	public String m_lastPartialCloseComboPosition;
	/**
	 * Conids parsed from the record's partial-close JSON under "CLSC" and "CLSP"; they are
	 * refreshed only by initCloseSideIfNecessary.
	 */
	public String m_closeComboCalls;
	public String m_closeComboPuts;

	// selection
	public LiveOrderRow m_selectedOrderRow;

	// sections
	public Map<String, BaseCDSectionSubscription> m_sectionSubscriptions = new HashMap<>();
	/**
	 * Synchronized because these entries are read and written from more than one call path; keyed
	 * by CdSectionWrapperId.id(), with at most one subscription per key.
	 */
	public final Map<String, RestWebAppSectionSubscription> m_restWebappSections = Collections.synchronizedMap( new HashMap<String, RestWebAppSectionSubscription>() );

	// performance Details
	public PerformanceDetailsWebAppSubscription m_performanceDetailsSubscription;
	public FundDescriptionWebAppSubscription m_fundDescriptionSubscription;


	public ContractDetailsSubscription2( ContractDetailsActivity2 activity, Record record )
	{
		super( BaseSubscription.createSubscriptionKey( activity ), record );
		// Orders model scoped to this record's conid and exchange; the anonymous subclass adds
		// extra bits to the base order flags, an empty-table text, and a "cd" server id prefix.
		m_model = new ContractLiveOrdersTableModel( record.conidExchObj(), new ArrayList( ORDERS_MD_FLAGS ) )
		{

			@Override
			public long ordersFlags()
			{
				return super.ordersFlags() | 0x1800000L;
			}

			@Override
			public String noDataString()
			{
				return L.getString( R.string.NO_ORDERS );
			}

			@Override
			public String loggerName()
			{
				return "ContractDetailsSubscription2.ContractLiveOrdersTableModel";
			}

			@Override
			public String serverIdPrefix()
			{
				return "cd";
			}

		};
		( (ContractLiveOrdersLogic)m_model.helper() ).ordersStatusFilter( OrdersStatusFilter.ALL );
		( (ContractLiveOrdersLogic)m_model.helper() ).unsubscribeOnDestroy( false );
		// The chart only receives the orders model when ChartTraderModel supports this record;
		// onSecTypeUpdated attaches it later without this check.
		if( ChartTraderModel.isSupportedContract( record ) )
		{
			getChartSubscription().setOrdersModel( m_model );
		}
		SubscriptionMgr.setSubscription( this );
	}

	public RestWebAppSectionSubscription getRestApiWebappSubscription( CdSectionWrapperId wrapperId )
	{
		return m_restWebappSections.get( wrapperId.id() );
	}

	@Override
	public BaseSubscription.SurvivalLevel survivalLevel()
	{
		return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
	}

	/**
	 * Creates and binds the performance-details subscription once, and only when market-data
	 * availability allows it and the record has a conid/exchange. Every call still pushes the
	 * current conid/exchange, so a later call updates an existing subscription without binding it
	 * again.
	 */
	public void subscribeForPerformanceDetailsIfNeeded( ContractDetailsActivity2 activity )
	{
		if( PerformanceDetailsWebAppSubscription.isAllowed( record().mktDataAvailability() ) == false )
			return;

		final ConidEx conidEx = record().conidExchObj();
		if( conidEx == null )
			return;

		boolean subscribe = false;

		if( m_performanceDetailsSubscription == null )
		{
			m_performanceDetailsSubscription = new PerformanceDetailsWebAppSubscription();
			addDelegate( m_performanceDetailsSubscription );
			subscribe = true;
		}

		this.m_performanceDetailsSubscription.conidex( conidEx.conIdExchange() );
		if( subscribe )
		{
			m_performanceDetailsSubscription.doBind( activity );
			m_performanceDetailsSubscription.setSubscribed( true );
		}
	}

	/**
	 * Sends the held position as the quantity, falling back to 1. For example, "-3" gives -3, a
	 * zero position keeps 1, and "1.5" fails Integer.parseInt, logs, and keeps 1.
	 */
	public void updateQtyForPerformanceDetails( Record rec )
	{
		if( m_performanceDetailsSubscription == null )
		{
			logger().warning( ".updateQtyForPerformanceDetails can't update qty. Performance details subscription is null" );
			return;
		}

		// Calculate quantity
		int quantity = 1;
		String position = rec.position();

		if( PositionUtils.positionNotZero( position ) )
		{
			try
			{
				quantity = Integer.parseInt( position );
			}
			catch( NumberFormatException e )
			{
				logger().err( ".subscribeForPerformanceDetailsIfNeeded can't parse position to int. Position: " + position );
			}
		}
		m_performanceDetailsSubscription.quantityChange( quantity );
	}

	/**
	 * Same create-once pattern as the performance-details method, but with no availability check,
	 * and it binds to the subscription's own activity.
	 */
	public void subscribeForFundDescriptionIfNeeded()
	{
		final ConidEx conidEx = record().conidExchObj();
		if( conidEx == null )
			return;

		boolean subscribe = false;
		if( m_fundDescriptionSubscription == null )
		{
			m_fundDescriptionSubscription = new FundDescriptionWebAppSubscription();
			addDelegate( m_fundDescriptionSubscription );
			subscribe = true;
		}

		m_fundDescriptionSubscription.conidex( conidEx.conIdExchange() );
		if( subscribe )
		{
			m_fundDescriptionSubscription.doBind( activity() );
			m_fundDescriptionSubscription.setSubscribed( true );
		}
	}

	/**
	 * Gets or creates the web-app subscription for this wrapper id. The URL conid and the
	 * conid/exchange are filled in only if still unset, so repeat calls keep the values they
	 * already have. The subscription is marked subscribed only when this parent is subscribed, it
	 * is not yet subscribed, and it has a context provider.
	 */
	public void subscribeForRestApiWebappSections( CdSectionWrapperId wrapperId, RestWebAppSectionWrapper wrapper )
	{
		final Record rec = record();

		RestWebAppSectionSubscription webAppSectionSubscription = m_restWebappSections.get( wrapperId.id() );
		if( webAppSectionSubscription == null )
		{
			webAppSectionSubscription = wrapper.createSubscription( wrapperId, wrapper.isExpanded(), rec );
			m_restWebappSections.put( wrapperId.id(), webAppSectionSubscription );
			addDelegate( webAppSectionSubscription );
			webAppSectionSubscription.doBind( activity() );
		}

		if( S.isNull( webAppSectionSubscription.conidForURL() ) )
		{
			final SecType secType = SecType.get( rec.secType() );
			// Stays Integer.MAX_VALUE when the underlying conid is missing or does not parse; it
			// is passed on only if BaseUtils.isNull does not flag it.
			int conidForUrl = Integer.MAX_VALUE;
			// derivatives and combos use the ultimate underlying conid
			boolean getUnderlyingConId = secType.hasUnderlying() || secType == SecType.BAG;

			if( getUnderlyingConId )
			{
				final String ultimateUnderlyingConid = rec.ultimateUnderlyingConid();

				if( BaseUtils.isNotNull( ultimateUnderlyingConid ) )
				{
					try
					{
						conidForUrl = Integer.parseInt( ultimateUnderlyingConid );
					}
					catch( NumberFormatException e )
					{
						logger().err( ".subscribeForRestApiWebappSections. Conid parse error. Conid value = " + ultimateUnderlyingConid );
					}
				}
			}
			else
			{
				conidForUrl = rec.conidExchObj().conid();
			}

			if( !BaseUtils.isNull( conidForUrl ) )
			{
				webAppSectionSubscription.conidForURL( conidForUrl );
			}
		}

		if( BaseUtils.isNull( webAppSectionSubscription.conidEx() ) )
			webAppSectionSubscription.conidex( rec.conidExch() );

		if( subscribed() && !webAppSectionSubscription.subscribed() && webAppSectionSubscription.contextProvider() != null )
		{
			webAppSectionSubscription.setSubscribed( true );
		}
	}

	/**
	 * Copying the values into a new list takes a snapshot of the synchronized map first, so the
	 * loop does not walk the live view while entries are unsubscribed and removed.
	 */
	public final void unsubscribeRestWebApp()
	{
		ArrayList<RestWebAppSectionSubscription> subscriptions = new ArrayList<>( m_restWebappSections.values() );
		for( RestWebAppSectionSubscription rwas : subscriptions )
		{
			rwas.onUnsubscribe();
			removeDelegate( rwas );
		}
		m_restWebappSections.clear();
	}

	// section subscriptions
	public BaseCDSectionSubscription getSectionSubscription( Activity activity, String id )
	{
		// One subscription per section id, created on first request. RELATED_POS, UNDERLYING,
		// MKT_DATA and COMBO_MARGIN get specialised types, and any other id gets a plain
		// BaseCDSectionSubscription.
		BaseCDSectionSubscription rv = m_sectionSubscriptions.get( id );
		if( rv == null )
		{
			if( CdSectionWrapperId.RELATED_POS.id().equals( id ) )
			{
				rv = new RelatedPositionsSubscription( activity );
			}
			else if( CdSectionWrapperId.UNDERLYING.id().equals( id ) )
			{
				rv = new UnderlyingSectionSubscription( activity );
			}
			else if( CdSectionWrapperId.MKT_DATA.id().equals( id ) )
			{
				rv = new MktDataCDSectionSubscription( activity );
			}
			else if( CdSectionWrapperId.COMBO_MARGIN.id().equals( id ) )
			{
				rv = new ComboMarginCDSectionSubscription( activity );
			}
			else
			{
				rv = new BaseCDSectionSubscription( activity, id );
			}
			m_sectionSubscriptions.put( id, rv );
			addDelegate( rv );
		}
		return rv;
	}

	/**
	 * Binds the activity's table only when it already has an adapter, then runs the base pre-bind
	 * with the activity's record listenable; postUnbind mirrors this.
	 */
	public void preBind( ContractDetailsActivity2 activity )
	{
		if( activity.adapter() != null )
		{
			activity.bindTable();
		}
		super.preBind( activity, activity.recordListenable() );
	}

	@Override
	public ChildSubscription createChildSubscription()
	{
		return new ChartSubscription( this, false, getChartTraderMode() );
	}


	@Override
	public void postUnbind( Activity activity )
	{
		if( ((ContractDetailsActivity2) activity).adapter() != null )
		{
			((ContractDetailsActivity2) activity).unbindTable();
		}
		super.postUnbind( activity );
	}


	/**
	 * Destroys the orders model and tears down the performance and fund subscriptions before the
	 * base cleanup runs.
	 */
	@Override
	public void cleanup( Activity activity )
	{
		// order model
		if( m_model != null )
		{
			m_model.destroy();
		}

		if( m_performanceDetailsSubscription != null )
		{
			m_performanceDetailsSubscription.destroyIfNeeded( activity );
			m_performanceDetailsSubscription.unregisterCommand();
		}

		if( m_fundDescriptionSubscription != null )
		{
			m_fundDescriptionSubscription.destroyIfNeeded( activity );
			m_fundDescriptionSubscription.unregisterCommand();
		}

		super.cleanup( activity );
	}

	@Override
	public void onSubscribe()
	{
		super.onSubscribe();
		subscribeOrders();
		LOG.log( "CDSubscription2  subscribed", true );
	}

	/**
	 * Orders stop before the base unsubscribe; web-app sections are unsubscribed, removed as
	 * delegates and cleared afterwards.
	 */
	@Override
	public void onUnsubscribe()
	{
		unsubscribeOrders();
		super.onUnsubscribe();
		unsubscribeRestWebApp();
		LOG.log( "CDSubscription2  unsubscribed", true );
	}

	/**
	 * The isOrdersSubscribed checks make subscribeOrders and unsubscribeOrders no-ops when already
	 * in the requested state, so repeat calls do not double-subscribe.
	 */
	public final void subscribeOrders()
	{
		if( m_model != null && !m_model.isOrdersSubscribed() )
			m_model.subscribeData();
	}

	public final void unsubscribeOrders()
	{
		if( m_model != null && m_model.isOrdersSubscribed() )
			m_model.unsubscribeData();
	}

	/**
	 * Refreshes the cached legs from the record, then picks one stored leg by the flag. If that
	 * leg is null it only logs an error and no order screen opens.
	 */
	public void closeComboSide( boolean calls )
	{
		initCloseSideIfNecessary( record().partialCloseComboPosition() );
		String closeComboConid = calls ? m_closeComboPuts : m_closeComboCalls;
		if( BaseUtils.isNull( closeComboConid ) )
		{
			LOG.err( "Unable to close part of combo due to missing legs info !" );
		}
		else
		{
			requestCombo( closeComboConid );
		}
	}

	/**
	 * Opens the order editor for the given combo conid, pre-filled with the current position as
	 * size. The side is 'S' for a long position and 'B' otherwise: position 5 gives 'S', while 0
	 * or -2 give 'B'. Nothing happens if no activity is attached.
	 */
	public final void requestCombo( String comboId )
	{
		final ContractDetailsActivity2 activity = (ContractDetailsActivity2)activity();

		if( activity != null )
		{
			final double position = activity.getPosition();
			final char orderSide = position > 0 ? 'S' : 'B';

			final ConidEx comboConidEX = new ConidEx( comboId );
			final ContractSelectedParcelable parcelable = new ContractSelectedParcelable( new QuotePersistentItem.Builder( comboConidEX ).underlying( record().contractDetails().underlying() ).secType( SecType.BAG.key() )
					.build() );

			final Intent comboIntent = new Intent( activity.getBaseContext(), SharedFactory.getClassProvider().getOrderEditActivity() );
			comboIntent.putExtra( "com.lannelor.contractdetails.data", parcelable );
			comboIntent.putExtra( "com.lannelor.act.contractdetails.orderSize", position );
			comboIntent.putExtra( "com.lannelor.act.contractdetails.orderSide", orderSide );
			comboIntent.putExtra( "com.lannelor.activity.orders.sameRecord", true );
			comboIntent.putExtra( "com.lannelor.activity.order.open.combo.conid", record().conidExch() );
			comboIntent.putExtra( "com.lannelor.act.contractdetails.orderCloseSide", true );
			// The child-navigation flag is set before the order screen is started.
			childNavigation( true );
			activity.startActivity( comboIntent );
		}
	}


	/**
	 * Reparses only when the JSON string differs from the last one seen. A null value clears both
	 * legs, and a missing key yields an empty string from optString. On a parse error the old legs
	 * stay, but the string is still recorded, so the same bad input is not parsed again.
	 */
	public final void initCloseSideIfNecessary( final String partialCloseLegs )
	{
		if( !BaseUtils.equals( m_lastPartialCloseComboPosition, partialCloseLegs ) )
		{
			if( BaseUtils.isNull( partialCloseLegs ) )
			{
				m_closeComboCalls = null;
				m_closeComboPuts = null;
			}
			else
			{
				try
				{
					JSONObject comboJson = new JSONObject( partialCloseLegs );
					m_closeComboCalls = comboJson.optString( "CLSC" );
					m_closeComboPuts = comboJson.optString( "CLSP" );
				}
				catch( JSONException e )
				{
					logger().err( "PositionAdapter: cannot parse conidEx " + e );
				}
			}
			m_lastPartialCloseComboPosition = partialCloseLegs;
		}
	}


	/**
	 * Every section is unsubscribed and removed as a delegate before the map is cleared, and then
	 * market data is requested again from Control.
	 */
	public void unsubscribeAndRemoveSectionSubscriptions()
	{
		for( BaseCDSectionSubscription subscription : m_sectionSubscriptions.values() )
		{
			subscription.unsubscribe( true );
			removeDelegate( subscription );
		}
		m_sectionSubscriptions.clear();
		Control.instance().requestMktData();
	}

	/**
	 * Candidates are collected first and removed in a second loop, because removing from the
	 * HashMap while iterating its values would throw ConcurrentModificationException.
	 */
	public void cleanupSectionSubscriptionWithoutUI( ContractDetailsActivity2 activity )
	{
		final List<BaseCDSectionSubscription> elementsToRemove = new ArrayList<BaseCDSectionSubscription>();
		for( BaseCDSectionSubscription subscription : m_sectionSubscriptions.values() )
		{
			if( activity.getSection( subscription.id() ) == null ) // no GUI
			{
				elementsToRemove.add( subscription );
			}
		}

		for( BaseCDSectionSubscription subscription : elementsToRemove )
		{
			logger().warning( String.format( ".unsubscribeSectionSubscriptionWithoutUI: %s has no GUI, destroying", subscription.toString() ) );
			subscription.unsubscribe( true );
			m_sectionSubscriptions.remove( subscription.id() );
			removeDelegate( subscription );
		}
	}

	/**
	 * Reattaches the orders model to the chart and passes the new security type to every existing
	 * section subscription.
	 */
	public void onSecTypeUpdated( SecType secType )
	{
		getChartSubscription().setOrdersModel( m_model );
		for( BaseCDSectionSubscription sub : m_sectionSubscriptions.values() )
			sub.secType( secType );
	}

	/**
	 * Returns null when no subscription is registered under this activity class name and id.
	 */
	public static ChartSubscription locateChartSubscription( int id )
	{
		final String activityName = ContractDetailsActivity2.class.getName();
		final ContractDetailsSubscription2 contractDetailsSubscription = (ContractDetailsSubscription2)SubscriptionMgr.getSubscriptionByKey( new SubscriptionKey( activityName, id ) );
		if( contractDetailsSubscription != null )
		{
			return contractDetailsSubscription.getChartSubscription();
		}
		return null;
	}

	@Override
	public String loggerName()
	{
		return "ContractDetailsSubscription2";
	}

	public abstract ChartView.Mode getChartTraderMode();

	// order model
	public ContractLiveOrdersTableModel model()
	{
		return m_model;
	}

	public LiveOrderRow selectedOrderRow()
	{
		return m_selectedOrderRow;
	}

	public void selectedOrderRow( LiveOrderRow selectedOrderRow )
	{
		this.m_selectedOrderRow = selectedOrderRow;
	}


}
