/*
 * Holds the latest status message for one order and exposes its FIX fields through typed accessors
 * that read from the stored m_message. subscribe registers a processor with Control whose
 * callbacks merge incoming updates into m_message, track a changed order id, re-parse algo
 * attributes and then notify m_listener. Shared state is m_message, m_listener, m_requestId and
 * m_orderId, all read and written by the anonymous processors as well as by the outer methods.
 * unsubscribe clears the listener first, sends a request with a null order id, and then drops the
 * registered command.
 */
package orders;

import com.lannelor.shared.activity.orders.IExitStrategyParent;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.LinkedHashMap;
import java.util.Map;

import messages.tags.FixTag;
import messages.tags.FixTags;

import utils.S;
import utils.StringUtils;

public class OrderStatusRecord implements IExitStrategyParent {
	/**
	 * Latest merged status message; stays null until the first accepted update arrives.
	 */
	public OrderStatusMessage	m_message;
	public IOrderStatusListener m_listener;
	/**
	 * Id Control returned for the active request; non-null only while a request is registered, and
	 * cleared by removeCommand.
	 */
	public String			    m_requestId;
	/**
	 * Can be replaced during a subscription when an update carries a different ORDER_ID.
	 */
	public Long		            m_orderId;

	/**
	 * Keeps the last non-null parse of ALGO_ATTRIBS, so an update without attributes leaves the
	 * previous map in place.
	 */
	public Map	                m_algoAttributes;
    /**
     * Fallback for getCalculatedDominantPrice when the message has neither a limit nor a stop
     * price.
     */
    public String               m_calculatedDominantPrice;

	
	public String localOrderId()  { return FixTags.LOCAL_ORDER_ID.get(m_message); }
	public String parentOrderId() { return FixTags.PARENT_ORDER_ID.get(m_message); }
	public String conidex()	      { return FixTags.CONIDEX.get(m_message); }
	public String symbol()        { return FixTags.SYMBOL.get(m_message); }
	@Override
	public Character side()       { return FixTags.SIDE.get(m_message); }
	public Character optionAcct() { return FixTags.OPTION_ACCT.get(m_message); }
	/**
	 * Switches on isInCash, so a message carrying CASH_QUANTITY 500 returns 500 even when SIZE is
	 * also present.
	 */
	public Number size()          { return isInCash() ? FixTags.CASH_QUANTITY.get(m_message) : FixTags.SIZE.get(m_message); }
	@Override
	public boolean isInCash() {
	    // Cash mode is inferred only from CASH_QUANTITY being present, not from any flag.
	    return FixTags.CASH_QUANTITY.get(m_message) != null;
	}
	public Number totalSize()     { return FixTags.TOTAL_SIZE.get(m_message); }
	public Number totalCashSize() { return FixTags.TOTAL_CASH_SIZE.get(m_message); }
	public Number getTotalSizeSharesOrCash()   { return isInCash() ? FixTags.TOTAL_CASH_SIZE.get(m_message) : FixTags.TOTAL_SIZE.get(m_message); }
	public Double displaySize()   { return S.safeIntToDouble(FixTags.DISPLAY_SIZE.get(m_message)); }
	
	@Override
	public String account()       { return FixTags.ACCOUNT.get(m_message); }
	@Override
	public String orderType()     { return FixTags.ORDER_TYPE.get(m_message); }
	public String orderSubtype()  { return FixTags.ORDER_SUBTYPE.get(m_message); }
	public String limitPrice()    { return FixTags.LIMIT_PRICE_STR.get(m_message); }
	public String priceCap()      { return FixTags.LIMIT_PRICE_STR.get(m_message); }
	public String stopPrice()     { return FixTags.STOP_PRICE_STR.get(m_message); }
	public Double offset()        { return FixTags.OFFSET_AMOUNT.get(m_message); }
	public Double offsetPct()     { return FixTags.OFFSET_PCT.get(m_message); }
	public Double trailing()        { return FixTags.TRAILING_AMOUNT.get(m_message); }
    public String trailingUnit() { return  FixTags.TRAILING_AMOUNT_UNIT.get(m_message); }

	public Number cumFill()       { return FixTags.CUM_FILL.get(m_message); }
	public String sizeAndFills()  { return FixTags.SIZE_AND_FILLS.get(m_message); }
	public String orderStatus()   { return FixTags.ORDER_STATUS.get(m_message); }
	public String orderStatusDescription()   { return FixTags.ORDER_STATUS_DESCRIPTION.get(m_message); }
	@Override
	public String tif()           { return FixTags.TIF.get(m_message); }
	public String startTime()     { return FixTags.START_TIME.get(m_message); }
	public String endTime()       { return FixTags.END_TIME.get(m_message); }
	public String fgColor()       { return FixTags.FG_COLOR.get(m_message); }
	public String bgColor()       { return FixTags.BG_COLOR.get(m_message); }
	public Boolean isNotEditable()  { return FixTags.ORDER_NOT_EDITABLE.get(m_message); }
	public Boolean cannotCancel()   { return FixTags.CANNOT_CANCEL_ORDER.get(m_message); }
	public Boolean isOutsideRth()   {return FixTags.OUTSIDE_RTH.get(m_message);}
	
	public String orderJson()    { return FixTags.ORDER_JSON_PAYLOAD.get(m_message); }
	
	public Boolean isUsePriceManagementAlgo()    { return FixTags.USE_PRICE_MANAGEMENT_ALGO.get(m_message); }
	
	@Override
	public String secType()       { return FixTags.SEC_TYPE.get(m_message); } 
	
	/**
	 * A missing IS_EVENT_TRADING reads as false, while the two availability flags further down
	 * default to true.
	 */
	public boolean isEventTrading() { return S.safeUnbox( FixTags.IS_EVENT_TRADING.get(m_message), false ); }

	//Alert props
	public Boolean orderActive()   {return FixTags.ALERT_ACTIVE.get(m_message);}
	
	public Double limitPriceOffset() { return FixTags.LIMIT_PRICE_OFFSET.get(m_message); }
	public Character workingIndicator() { return FixTags.WORKING_INDICATOR.get(m_message); }

	public Integer attachOrderTypes() { return FixTags.ATTACH_ORDER_TYPES.get(m_message); }
	public Character allocationMethod() { return FixTags.ALLOCATION_METHOD.get(m_message); }
	public Double allocationPctChange() { return FixTags.ALLOCATION_PERCENTAGE.get(m_message); }
	public String forcedEditableFields() {return FixTags.EDITABLE_FIELDS.get(m_message);}
	
	public Long manualOrderTime() { return FixTags.MANUAL_ORDER_TIME.get(m_message); }
	public Boolean hasUiManualTime() { return FixTags.HAS_MANUAL_ORDER_TIME_UI.get(m_message); }
	
	public String orderDescription() {return FixTags.ORDER_DESCRIPTION.get(m_message);}
	public String orderDescriptionWithContract() {return FixTags.ORDER_DESCRIPTION_WITH_CONTRACT.get(m_message);}
	public String currency() {return FixTags.CURRENCY.get(m_message);}
	public String decisionMaker() {return FixTags.DECISION_MAKER.get(m_message);}

	public String muniComplianceStr() {return FixTags.MUNI_COMPLIANCE_STR.get(m_message);} 

	public String orderOrigin() { return FixTags.ORDER_ORIGIN.get(m_message); }

	public String exitStrategyChartDescription() { return FixTags.EXIT_STRATEGY_CHART_DESCRIPTION.get(m_message); }

	public boolean exitStrategyToolAvailable() { return S.safeUnbox(FixTags.EXIT_STRATEGY_TOOL_AVAILABILITY.get(m_message), true); }
	public boolean allowDuplicateOpposite() { return S.safeUnbox(FixTags.ALLOW_DUPLICATE_OPPOSITE.get(m_message), true); }

	public String algoStrategy() { return FixTags.ALGO_STRATEGY.get(m_message); }
	public String algoStrategyParams() { return FixTags.ALGO_STRATEGY_PARAMATERS.get(m_message); }

	public String tifDuration() { return FixTags.TIF_DURATION.get(m_message); }

	/**
	 * Sums size() and cumFill(), treating either missing value as 0; for example, size 60 and
	 * cumFill 40 give 100.0.
	 */
	public double getTotalSize() {
		Number total = size();
		Number cumFill = cumFill();
		double result = total != null ? total.doubleValue() : 0;
		result += cumFill != null ? cumFill.doubleValue() : 0;
		return result;
	}

	@Override
	public Number getActiveSize() {
		Number cumFill = cumFill();
		return cumFill == null || cumFill.doubleValue() == 0 ? getTotalSizeSharesOrCash() : cumFill;
	}

	public OrderStatusRecord( Long orderId ) {
		m_orderId = orderId;
	}
	
	public void subscribe( IOrderStatusListener listener  ) {
	    // Defaults to an order-status request with timeout -1; how -1 is treated is up to Control.
	    subscribe( listener, true,  -1 );
	}

	public void subscribe( final IOrderStatusListener listener, final boolean isOrderStatusRequest, final long timeout ) {
		// Set before the request so the first callback can see it; unsubscribe nulls it, and the
		// callbacks below then return early.
		m_listener = listener;
		
		requestOrderStatus( m_orderId, isOrderStatusRequest, timeout, new IOrderStatusProcessor() {
			@Override public void onOrderStatus(final OrderStatusMessage om) {
			    // Captured once so the null check and the later orderChanged call use the same
			    // listener.
			    final IOrderStatusListener listener = m_listener;
				if ( listener == null ) return;
				
				if ( S.extLogEnabled() ) {
					S.log( StringUtils.concatAll( "requestOrderStatus.OK: ", om ) );
				}
				
				// A non-snapshot update after the first message is a delta, so tags the previous
				// message has and om lacks are copied in. A snapshot replaces the stored message
				// wholesale. With no stored message, only a message marked first is accepted,
				// whether or not it is a snapshot.
				final boolean isReplace = m_message != null && om.isSnapshot();
				if ( m_message != null && !om.isSnapshot() ) {
					for ( final FixTag fieldTag : m_message.tags() ) {
						// Matched by tag description, so a value present in om wins: a new
						// CUM_FILL overrides the old one while the old SYMBOL is carried over.
						final FixTag omValue = om.get( fieldTag.tagDescription() );    
						if ( omValue == null ) {
							om.add( fieldTag );
						}
					}
				} else if ( !isReplace && !om.isFirst() ) {
				    return;
				}

				final Long newOrderId = FixTags.ORDER_ID.get( om );
				// Adopting the new id makes orderId() on the record and on this processor report
				// the latest one.
				if ( newOrderId != null && !BaseUtils.equals( m_orderId, newOrderId ) ) { 
				    S.warning( "onOrderStatus: orderId changed " + m_orderId + " -> " + newOrderId );
				    m_orderId = newOrderId;
				}
				
				updateAlgoAttributes( om );
				
				// Stored only after merging and parsing, then the listener is notified so it reads
				// the new values.
				m_message = om;

				listener.orderChanged();
			}
			@Override public void fail(String message) {
				// Drops the registered command and clears m_requestId before notifying, so a later
				// subscribe starts without a stale id.
				removeCommand();
				
                IOrderStatusListener l = m_listener;
				if ( l == null ) return;
			    
                S.err( "requestOrderStatus.fail: " + message );
				l.fail(message);
			}

			@Override public void failOnTimeout() {
				removeCommand();

                IOrderStatusListener l = m_listener;
				if ( l == null ) return;
				
				l.failOnTimeout();
			}

			@Override
			public Long orderId() {
				// Read at call time, so it reflects an id changed by an earlier update.
				return m_orderId;
			}

			@Override
			public void submitWarnings( final Map statuses, final Long newOrderId, final Long orderId, final String message ) {
				IOrderStatusListener l = m_listener;
				if ( l != null)
					l.submitWarnings( statuses, newOrderId, orderId, message );				
			}
		});
	}
	
	public final void requestOrderStatus( Long orderId, boolean isOrderStatusRequest, long timeout, final IOrderStatusProcessor processor  ) {
		// Keeps at most one command per record: any previous request is removed before the new id
		// overwrites m_requestId.
		removeCommand();
		m_requestId = Control.instance().requestOrderStatus( orderId, isOrderStatusRequest, timeout, processor );
	}
	
	public void removeCommand() {
		// Does nothing when no request is registered, so repeated calls are harmless.
		if ( m_requestId != null ) {
			Control.instance().removeCommand( m_requestId );
			m_requestId = null;
		}
	}
	
	public void unsubscribe() {
		m_listener = null;
		// Sent with a null order id after the listener is cleared; its callbacks only log or clean
		// up and never call orderChanged.
		requestOrderStatus( null, true, -1, new IOrderStatusProcessor() {
			@Override public void onOrderStatus(OrderStatusMessage om) {
				if ( S.extLogEnabled() ) {
					S.log( StringUtils.concatAll( "requestOrderStatus.unsubscribe.OK: ", om ) );
				}
			}

			@Override public void fail(String message) {
				removeCommand();
				if ( BaseUtils.isNotNull( message ) ) {
					S.err( "requestOrderStatus.unsubscribe.fail: " + message );
				}
			}

			@Override public void failOnTimeout() {
				removeCommand();
				if ( S.extLogEnabled() ) {
					S.log( "Fail on timeout on unsubscribe" );
				}
			}
			@Override
			public Long orderId() {
				return m_orderId;
			}

			@Override
			public void submitWarnings( Map statuses, Long newOrderId, Long orderId, String message ) {
                // m_listener was nulled at the start of unsubscribe, so this forwards only if a
                // later subscribe has set a new listener.
                IOrderStatusListener l = m_listener;
                if ( l != null) {
                    l.submitWarnings( statuses, newOrderId, orderId, message );         
                }
            }
		});
		
		// Deregisters the unsubscribe request right after sending it and leaves m_requestId null.
		removeCommand();
	}
	
	public final void updateAlgoAttributes(final OrderStatusMessage m ) {
		final Map ats = getAlgoAttributes( m );
		if ( ats != null )
			m_algoAttributes = ats;
	}
	
	public final Map getAlgoAttributes( final OrderStatusMessage m ) {
		final String allAttributes = FixTags.ALGO_ATTRIBS.get( m );
		if ( BaseUtils.isNotNull( allAttributes ) ) {
			// attributes are separated by RS, name and value by GS
			final String[] attributes = allAttributes.split( "\u001e" );
			if ( attributes.length > 0 ) {
				final Map map = new LinkedHashMap();
				for ( final String attr : attributes ) {
					final String[] values = attr.split( "\u001d" );
					final String value = values.length > 1 ? values[1] : "";					
					map.put( values[0], value );
				}
				return map;
			}
		}
		return null;
	}

    //
    // IExitStrategyParent
    //
	@Override
	public String getCalculatedDominantPrice() {
	    // Precedence is limit price, then stop price, then the value stored through
	    // setCalculatedDominantPrice.
	    String result = limitPrice();
	    if ( BaseUtils.isNull( result ) ) {
	        result = stopPrice();
	    }
	    return BaseUtils.isNull( result ) ? m_calculatedDominantPrice : result;
	}

	public Map algoAttributes() {
	    return m_algoAttributes;
	}

	public boolean messageNotNull() {
		return m_message != null;
	}

    @Override
    public Long orderId() {
        return m_orderId;
    }

    @Override
    public void setCalculatedDominantPrice( String value ) {
        m_calculatedDominantPrice = value;
    }
}
